/*
 * Turns client identifiers into locations through the abstract lookup and counts requests against
 * those locations in the inherited map, so a subclass only decides where each client belongs.
 */
package jallavex.location.measurements;

import jallavex.location.identity.LocationIdentifier;

import java.util.Collection;

/**
 * Collection of client request counts based on a client's location.
 *
 */
public abstract class ClientRequestCounts extends LocationRequestCounts {

	private static final long serialVersionUID = 6182200222120222034L;

	/**
	 * Requests from different clients merge into one count only when the returned locations are
	 * equal as map keys.
	 */
	protected abstract LocationIdentifier getLocationOfClient(int clientIdentifier);

	public void countRequest(int clientIdentifier) {
		this.countRequest(getLocationOfClient(clientIdentifier));
	}

	public void countRequests(int clientIdentifier, int count) {
		this.countRequests(getLocationOfClient(clientIdentifier), count);
	}

	@Override
	public Collection<LocationRequestCount> getCounts() {
		return counts.values();
	}
}
