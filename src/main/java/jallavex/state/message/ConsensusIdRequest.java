/*
 * Carries a node's request tagged with a synchronization instance number, built with the current
 * API version and the ConsensusIdRequest message type. The int is written after the inherited
 * base-message fields and read back in the same order, so writeExternal and readExternal must
 * change together.
 */
package jallavex.state.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ConsensusIdRequest extends StateManagementMessage {

    protected int synchronizationInstance;

    /**
     * Leaves synchronizationInstance at zero and the base fields unset, and readExternal fills
     * them when the message is rebuilt from a stream.
     */
    public ConsensusIdRequest() {
    }

    public ConsensusIdRequest(NodeIdentifier sender, int synchronizationInstance) {
        super(MessageType.ConsensusIdRequest, ApiVersion.CURRENT, sender);
        this.synchronizationInstance = synchronizationInstance;
    }

    public int getSynchronizationInstance() {
        return synchronizationInstance;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(synchronizationInstance);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        synchronizationInstance = in.readInt();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [synchronizationInstance=" + synchronizationInstance
                + ", type=" + type + ", version=" + version + ", node=" + node + "]";
    }
}
