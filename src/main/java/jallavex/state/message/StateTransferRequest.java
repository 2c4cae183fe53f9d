/*
 * Asks for state at a given consensus instance and carries a SeedingStrategy with it. The int goes
 * onto the stream after the base-message fields and the strategy follows as a serialized object.
 * readExternal restores both in that order and casts the object back to SeedingStrategy.
 */
package jallavex.state.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.state.transfer.SeedingStrategy;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StateTransferRequest extends StateManagementMessage {

    protected int consensusInstance;
    protected SeedingStrategy seeding;

    /**
     * Leaves consensusInstance at zero and seeding null until readExternal fills them.
     */
    public StateTransferRequest() {
    }

    public StateTransferRequest(NodeIdentifier sender, int consensusInstance, SeedingStrategy seeding) {
        super(MessageType.StateTransferRequest, ApiVersion.CURRENT, sender);
        this.consensusInstance = consensusInstance;
        this.seeding = seeding;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    public SeedingStrategy getSeeding() {
        return seeding;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(consensusInstance);
        out.writeObject(seeding);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        consensusInstance = in.readInt();
        // The cast fails with ClassCastException if the next object in the stream is not a
        // SeedingStrategy.
        seeding = (SeedingStrategy) in.readObject();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + " [type=" + type
                + ", version=" + version
                + ", node=" + node
                + ", instance=" + consensusInstance
                + ", seeding=" + seeding.toString() + "]";
    }
}
