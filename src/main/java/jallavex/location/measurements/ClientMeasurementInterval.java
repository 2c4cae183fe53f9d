package jallavex.location.measurements;

/**
 * Part of a measurement interval which can be extended by counting client requests per consensus.
 * 
 */
public interface ClientMeasurementInterval {

	/**
	 * This is the consensus instance currently accepting requests. SlidingClientWindow counts only
	 * requests for this instance or the next one, and logs and drops any other.
	 */
	public int getCurrentConsensusIndex();

	/**
	 * Counts a single request of a client for the provided consensus instance.
	 * 
	 * @param consensusIndex
	 *            the consensus instance whose request should be counted
	 * @param clientIdentifier
	 *            the identifier of the client whose request should be counted
	 */
	public void countRequest(int consensusIndex, int clientIdentifier);

	/**
	 * Counts number of requests of a client for the provided consensus instance.
	 * 
	 * @param consensusIndex
	 *            the consensus instance whose request should be counted
	 * @param clientIdentifier
	 *            the identifier of the client whose request should be counted
	 * @param count
	 *            the number of requests of the client with the provided identifier
	 */
	public void countRequests(int consensusIndex, int clientIdentifier, int count);

}
