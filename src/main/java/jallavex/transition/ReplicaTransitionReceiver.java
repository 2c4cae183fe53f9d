package jallavex.transition;

public interface ReplicaTransitionReceiver {

	/**
	 * @return whether the replica transition could be initiated. If true is returned, the caller
	 *         should call finishReplicaTransition once the transition is done.
	 */
	boolean initiateReplicaTransition(ReplicaTransition replicaTransition);

	void finishReplicaTransition(ReplicaTransition replicaTransition);

	/**
	 * @return true if there is an ongoing replica transition.
	 */
	boolean isReplicaTransitionOngoing();
}
