package jallavex.location.measurements;

import jallavex.location.identity.LocationIdentifier;

public class LocationRequestCount {

	protected final LocationIdentifier location;
	/**
	 * The total is held as a long while increments are ints, so summing many int-sized counts does
	 * not wrap at the int range.
	 */
	protected long requestsCount;

	/**
	 * Creates a new instance for the provided location with a count of 0
	 * requests.
	 * 
	 * @param location
	 *            the location
	 */
	public LocationRequestCount(LocationIdentifier location) {
		this.location = location;
	}

	/**
	 * Creates a new instance for the provided location with the provided
	 * number of requests.
	 * 
	 * @param location
	 *            the location
	 * @param requestsCount
	 *            the number of requests
	 */
	public LocationRequestCount(LocationIdentifier location, int requestsCount) {
		this.location = location;
		this.requestsCount = requestsCount;
	}

	/**
	 * The current counted number of requests.
	 * 
	 * @return the current counted number of requests
	 */
	public long getRequestsCount() {
		return requestsCount;
	}

	/**
	 * Gets the location identifier of the counter.
	 * 
	 * @return the location identifier of the counter
	 */
	public LocationIdentifier getLocationIdentifier() {
		return location;
	}

	/**
	 * Counts a single request for location.
	 */
	public void countRequest() {
		requestsCount += 1;
	}

	/**
	 * Counts multiple requests for the location.
	 * 
	 * @param requests
	 *            the number of requests to add
	 */
	public void countRequests(int requests) {
		requestsCount += requests;
	}

	/**
	 * Subtracts only when the locations are equal. The result may go below zero. The location must
	 * be non-null, as equals is called on it.
	 */
	public void revoke(LocationRequestCount revoke) {
		if (this.location.equals(revoke.location)) {
			this.requestsCount -= revoke.requestsCount;
		}
	}

	/**
	 * Hash and equality use only the location, never the count. The location therefore must not be
	 * null.
	 */
	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof LocationRequestCount)) {
			return false;
		}

		LocationRequestCount other = (LocationRequestCount) o;
		return this.location.equals(other.location);
	}

}
