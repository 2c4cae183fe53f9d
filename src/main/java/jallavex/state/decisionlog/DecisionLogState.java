/*
 * Binds a decision-log proof and data to a consensus instance, a node and an optimized replica
 * state. Together these form the combined result of a decision-log state transfer.
 */
package jallavex.state.decisionlog;

import jallavex.identity.NodeIdentifier;
import jallavex.state.AbstractState;
import jallavex.state.replica.OptimizedReplicaState;

public class DecisionLogState extends AbstractState<OptimizedReplicaState, DecisionProof, DecisionLogData> {
    private static final long serialVersionUID = -4257431705522369950L;

    public DecisionLogState(int consensusInstance, NodeIdentifier node, OptimizedReplicaState replicaState, DecisionProof stateProof, DecisionLogData data) {
        super(consensusInstance, node, replicaState, stateProof, data);
    }

    @Override
    public DecisionProof getProof() {
        // Returns the inherited stateProof field, which is already typed as DecisionProof through
        // the generic parameter.
        return this.stateProof;
    }

    @Override
    public String toString() {
        return String.format("DecisionLogState#%d:: Node: %s, ReplicaState: %s, Proof: %s, Data: %s",
                this.consensusInstance, this.node, this.replicaState, this.stateProof, this.data);
    }
}
