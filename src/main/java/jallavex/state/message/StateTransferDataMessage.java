/*
 * Carries one numbered piece of transferred state: the consensus instance it belongs to, its
 * position as sequence out of total, and the StateData payload. Serialization writes the three
 * ints after the base-message fields and then the payload as an object. readExternal reads them
 * back in that order and casts the object to StateData. toString shows the position as
 * sequence/total, for example 3/8.
 */
package jallavex.state.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.state.StateData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StateTransferDataMessage extends StateManagementMessage {

    protected int consensusInstance;
    protected int sequence;
    protected int total;
    protected StateData data;

    public StateTransferDataMessage() {
    }

    public StateTransferDataMessage(NodeIdentifier sender,
            int consensusInstance,
            int sequence,
            int total,
            StateData data) {
        super(MessageType.StateTransferDataMessage, ApiVersion.CURRENT, sender);
        this.consensusInstance = consensusInstance;
        this.sequence = sequence;
        this.total = total;
        this.data = data;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    public int getSequence() {
        return sequence;
    }

    public int getTotal() {
        return total;
    }

    public StateData getData() {
        return data;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(consensusInstance);
        out.writeInt(sequence);
        out.writeInt(total);
        // The payload goes last as a whole object through the stream's writeObject, so StateData's
        // own serialized form decides how large this part is.
        out.writeObject(data);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        consensusInstance = in.readInt();
        sequence = in.readInt();
        total = in.readInt();
        // The cast throws ClassCastException if the stream holds an object of another type at this
        // position.
        data = (StateData) in.readObject();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + " [type=" + type
                + ", version=" + version
                + ", node=" + node
                + ", instance=" + consensusInstance
                + ", sequence=" + sequence + "/" + total
                + ", stateData=" + data.toString() + "]";
    }
}
