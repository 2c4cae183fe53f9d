/*
 * Finishes a decision-log state transfer by assembling its three results into a DecisionLogState.
 */
package jallavex.state.decisionlog;

import jallavex.identity.NodeIdentifier;
import jallavex.state.StateData;
import jallavex.state.StateProof;
import jallavex.state.StateProofVerifier;
import jallavex.state.replica.OptimizedReplicaState;
import jallavex.state.transfer.AbstractStateTransfer;
import jallavex.state.transfer.DataTransfer;

public class DecisionLogStateTransfer extends AbstractStateTransfer<OptimizedReplicaState, DecisionLogState> {

    public DecisionLogStateTransfer(int consensusInstance, NodeIdentifier self, boolean onlyServiceState, int replicaStateQuorumSize,
                                    int stateDataQuorumSize, StateProofVerifier verifier, DataTransfer dataTransfer) {
        super(consensusInstance, self, onlyServiceState, replicaStateQuorumSize, stateDataQuorumSize, verifier, dataTransfer);
    }

    @Override
    public DecisionLogState createResult() {
        // Meant to run once the transfer has finished. The verified proof and the transferred data
        // are type-checked, and a wrong type throws IllegalStateException instead of a
        // ClassCastException later.
        StateProof proof = this.stateProofVerification.getResult();
        if (!(proof instanceof DecisionProof)) {
            throw new IllegalStateException("Finished state transfer does not provide CertifiedDecisionProof!");
        }
        StateData data = this.dataTransfer.getResult();
        if (!(data instanceof DecisionLogData)) {
            throw new IllegalStateException("Finished state transfer does not provide DecisionLogData!");
        }

        // The replica state comes from replica synchronization. The result carries the instance
        // and node that this transfer was created for.
        return new DecisionLogState(this.consensusInstance, this.self, this.replicaSynchronization.getResult(), (DecisionProof) proof, (DecisionLogData) data);
    }
}
