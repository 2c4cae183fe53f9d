package jallavex.transition;

import jallavex.optimization.action.group.ReplicaTransitionCallback;

public interface ReplicaTransitionTrigger {

	/**
	 * Starts the transition of this replica in the given optimization iteration and consensus
	 * instance. The callback is notified once the transition is finished.
	 */
	void requestReplicaTransition(int optimizationIteration, int consensusInstance, ReplicaTransitionCallback callback);

	/**
	 * @return true if there is an ongoing replica transition.
	 */
	boolean isReplicaTransitionOngoing();
}
