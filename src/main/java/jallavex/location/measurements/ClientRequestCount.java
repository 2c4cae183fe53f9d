package jallavex.location.measurements;

/**
 * A counter for a specific number of requests of a client identified with a client identifier.
 *
 */
public class ClientRequestCount implements Comparable<ClientRequestCount> {

	protected final int clientIdentifier;
	protected int requestsCount;

	/**
	 * Creates a new instance for the provided client identifier with a count of 0 requests.
	 * 
	 * @param clientIdentifier
	 *            the identifier of the client
	 */
	public ClientRequestCount(int clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	/**
	 * Creates a new instance for the provided client identifier with the provided number of requests.
	 * 
	 * @param clientIdentifier
	 *            the identifier of the client
	 * @param requestsCount
	 *            the number of requests
	 */
	public ClientRequestCount(int clientIdentifier, int requestsCount) {
		this.clientIdentifier = clientIdentifier;
		this.requestsCount = requestsCount;
	}

	/**
	 * Retrieves the current counted number of requests of the client.
	 * 
	 * @return the current counted number of requests of the client
	 */
	public int getRequestsCount() {
		return requestsCount;
	}

	/**
	 * Gets the identifier of the client for which this client request count is counting requests.
	 * 
	 * @return the identifier of the client for which this client request count is counting requests
	 */
	public int getClientIdentifier() {
		return clientIdentifier;
	}

	/**
	 * Counts a single request for the client identified for this client request count.
	 */
	public void countRequest() {
		requestsCount += 1;
	}

	/**
	 * Counts multiple request for the client identified for this client request count.
	 */
	public void countRequests(int requests) {
		// The argument is added unchecked, so a negative value lowers the count.
		requestsCount += requests;
	}

	/**
	 * Subtracts the other count only when the client identifiers match. Otherwise nothing changes.
	 * The result is not clamped and may drop below zero.
	 */
	public void revoke(ClientRequestCount revoke) {
		if (this.clientIdentifier == revoke.clientIdentifier) {
			this.requestsCount -= revoke.requestsCount;
		}
	}

	/**
	 * Hash, equality and ordering all use only the client identifier, never the count. A set or
	 * sorted map therefore holds one entry per client whatever its count.
	 */
	@Override
	public int hashCode() {
		return clientIdentifier;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof ClientRequestCount)) {
			return false;
		}

		ClientRequestCount other = (ClientRequestCount) o;
		return this.clientIdentifier == other.clientIdentifier;
	}

	@Override
	public int compareTo(ClientRequestCount o) {
		return Integer.compare(this.clientIdentifier, o.clientIdentifier);
	}
}
