/*
 * Answers a state transfer with the consensus instance, the sender's ReplicaState and a
 * StateProof. After the base-message fields the stream gets the int, then the replica state
 * object, then the proof object, and readExternal reads the same three in the same order. A new
 * field must therefore be added at matching positions in both methods. Because ReplicaState is
 * Serializable, the view field it holds is part of what gets written with this message.
 */
package jallavex.state.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.state.StateProof;
import jallavex.state.replica.ReplicaState;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StateTransferResponse extends StateManagementMessage {

    protected int consensusInstance;
    protected ReplicaState replicaState;
    protected StateProof stateProof;

    /**
     * This constructor is the rebuilding path, where both object fields stay null and the int
     * stays zero until readExternal runs.
     */
    public StateTransferResponse() {
    }

    public StateTransferResponse(NodeIdentifier sender,
            int consensusInstance,
            ReplicaState replicaState,
            StateProof stateProof) {
        super(MessageType.StateTransferResponse, ApiVersion.CURRENT, sender);
        this.consensusInstance = consensusInstance;
        this.replicaState = replicaState;
        this.stateProof = stateProof;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    public ReplicaState getReplicaState() {
        return replicaState;
    }

    public StateProof getStateProof() {
        return stateProof;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(consensusInstance);
        out.writeObject(replicaState);
        out.writeObject(stateProof);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        consensusInstance = in.readInt();
        // readObject restores the concrete class that was written, so this can yield a subclass
        // such as OptimizedReplicaState typed as ReplicaState.
        replicaState = (ReplicaState) in.readObject();
        stateProof = (StateProof) in.readObject();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + " [type=" + type
                + ", version=" + version
                + ", node=" + node
                + ", instance=" + consensusInstance
                + ", replicaState=" + replicaState.toString()
                + ", stateProof=" + stateProof.toString() + "]";
    }
}
