/*
 * Reports a state transfer timeout as a consensus instance int and a duration long, built with the
 * current API version. On the wire the int follows the base-message fields and the long follows
 * it, taking four and eight bytes. readExternal must read an int and then a long, because swapping
 * the calls would misalign every later byte.
 */
package jallavex.state.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StateTransferTimeoutMessage extends StateManagementMessage {

    protected int consensusInstance;
    protected long duration;

    /**
     * Fields are zero until readExternal restores them.
     */
    public StateTransferTimeoutMessage() {
    }

    public StateTransferTimeoutMessage(NodeIdentifier sender,
            int consensusInstance,
            long duration) {
        super(MessageType.StateTransferTimeoutMessage, ApiVersion.CURRENT, sender);
        this.consensusInstance = consensusInstance;
        this.duration = duration;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(consensusInstance);
        out.writeLong(duration);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        consensusInstance = in.readInt();
        duration = in.readLong();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + " [type=" + type
                + ", version=" + version
                + ", node=" + node
                + ", instance=" + consensusInstance
                + ", duration=" + duration + "]";
    }
}
