/*
 * Tells a peer two consensus instance numbers, the requested one and a base one, sent under the
 * current API version with the OutdatedStateMessage type. Both ints follow the inherited
 * base-message fields on the wire, requested before base, and readExternal decodes them in the
 * same order.
 */
package jallavex.state.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OutdatedStateMessage extends StateManagementMessage {

    protected int requestedConsensusInstance;
    protected int baseConsensusInstance;

    /**
     * Both fields stay zero until readExternal restores them from a stream.
     */
    public OutdatedStateMessage() {
    }

    public OutdatedStateMessage(NodeIdentifier sender, int requestedConsensusInstance, int baseConsensusInstance) {
        super(MessageType.OutdatedStateMessage, ApiVersion.CURRENT, sender);
        this.requestedConsensusInstance = requestedConsensusInstance;
        this.baseConsensusInstance = baseConsensusInstance;
    }

    public int getRequestedConsensusInstance() {
        return requestedConsensusInstance;
    }

    public int getBaseConsensusInstance() {
        return baseConsensusInstance;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(requestedConsensusInstance);
        out.writeInt(baseConsensusInstance);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Must mirror writeExternal, because both values are plain ints and reading base before
        // requested would swap them without any error.
        requestedConsensusInstance = in.readInt();
        baseConsensusInstance = in.readInt();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [type=" + type + ", version=" + version +  ", node=" + node
                + ", requestedConsensusInstance=" + requestedConsensusInstance + ", baseConsensusInstance=" + baseConsensusInstance + "]";
    }
}
