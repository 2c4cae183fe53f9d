package jallavex.location.measurements;

import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of request counts based on location.
 *
 */
public class LocationRequestCounts implements Serializable {

	private static final long serialVersionUID = 6182200222120222034L;

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Holds one entry per location. Each key is the same location object held by its count.
	 */
	protected final Map<LocationIdentifier, LocationRequestCount> counts;

	public LocationRequestCounts() {
		counts = new HashMap<LocationIdentifier, LocationRequestCount>();
	}

	public void countRequest(LocationIdentifier location) {
		this.countRequests(location, 1);
	}

	/**
	 * The first count for a location creates its entry, even when the count is zero. Later counts
	 * add to that entry.
	 */
	public void countRequests(LocationIdentifier location, int count) {
		if (this.counts.containsKey(location)) {
			this.counts.get(location).countRequests(count);
		} else {
			this.counts.put(location, new LocationRequestCount(location, count));
		}
	}

	/**
	 * This is a live view, so entries added or removed later show through it.
	 */
	public Collection<LocationRequestCount> getCounts() {
		return counts.values();
	}

	/**
	 * Removes the provided request counts from this request counts.
	 * 
	 * <p>
	 * This is a silent operation in the sense that locations for which there are counts in the revocation
	 * counts for which no counts exist in this counts will not be instantiated. Also if a count is revoked
	 * which results in a count to drop to 0, the count will be removed.
	 * 
	 * @param counts
	 *            the counts to revoke
	 */
	public void revoke(LocationRequestCounts counts) {
		for (LocationRequestCount countToRemove : counts.getCounts()) {
			if (this.counts.containsKey(countToRemove.location)) {
				LocationRequestCount currentCount = this.counts.get(countToRemove.location);
				currentCount.revoke(countToRemove);
				// An entry is removed only when its count is exactly zero. A count driven below
				// zero stays in the map.
				if (currentCount.getRequestsCount() == 0) {
					this.counts.remove(currentCount.location);
				}
			}
		}
	}
}
