package jallavex.transition;

import jallavex.optimization.action.group.ReplicaTransitionCallback;

/**
 * A pending transition of this replica into the group: the optimization iteration and consensus
 * instance it was initiated in, and the callback to notify once it is finished.
 */
public class ReplicaTransition {

    protected final int optimizationIteration;
    protected final int consensusInstance;
    protected final ReplicaTransitionCallback callback;

    public ReplicaTransition(int optimizationIteration, int consensusInstance, ReplicaTransitionCallback callback) {
        this.optimizationIteration = optimizationIteration;
        this.consensusInstance = consensusInstance;
        this.callback = callback;
    }

    public int getOptimizationIteration() {
        return optimizationIteration;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    public ReplicaTransitionCallback getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return String.format("ReplicaTransition[iteration=%d, consensus=%d]", optimizationIteration, consensusInstance);
    }
}
