package jallavex.state;

public interface StateSynchronizationTrigger {

	/**
	 * Notifies the replica manager of a replica lag.
	 * 
	 * @param endCID the CID that the replica needs to catch up with
	 */
	public void requestState(int endCID);

	/**
	 * Unlike requestState and requestServiceState, this method takes no target CID.
	 */
	public void synchronizeReplicaState();

	/**
	 * Request to load the application state.
	 * 
	 * @param endCID the CID that the application state needs to catch up with
	 */
	public void requestServiceState(int endCID);

	public boolean isStateSynchronizationOngoing();

}
