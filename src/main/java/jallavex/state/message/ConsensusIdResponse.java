/*
 * Carries a reply holding two ints, a synchronization instance and a consensus instance, from a
 * sender node under the current API version. Serialization appends both ints after the inherited
 * base-message fields, synchronizationInstance first, and readExternal must consume them in
 * exactly that order or the two values would swap.
 */
package jallavex.state.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ConsensusIdResponse extends StateManagementMessage {

    protected int synchronizationInstance;
    protected int consensusInstance;

    /**
     * Used when rebuilding from a stream, where both ints stay zero until readExternal runs.
     */
    public ConsensusIdResponse() {
    }

    public ConsensusIdResponse(NodeIdentifier sender, int synchronizationInstance, int consensusInstance) {
        super(MessageType.ConsensusIdResponse, ApiVersion.CURRENT, sender);
        this.synchronizationInstance = synchronizationInstance;
        this.consensusInstance = consensusInstance;
    }

    public int getSynchronizationInstance() {
        return synchronizationInstance;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // This order is the wire layout: base fields, then synchronizationInstance, then
        // consensusInstance.
        out.writeInt(synchronizationInstance);
        out.writeInt(consensusInstance);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        synchronizationInstance = in.readInt();
        consensusInstance = in.readInt();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [synchronizationInstance=" + synchronizationInstance + ", consensusInstance=" + consensusInstance
                + ", type=" + type + ", version=" + version + ", node=" + node + "]";
    }
}
