/*
 * Pairs a location with a latency, ordered by ascending latency so that sorting puts the lowest
 * latency first.
 */
package jallavex.location.placements;

import jallavex.location.identity.LocationIdentifier;

public class LocationLatency implements Comparable< LocationLatency > {
	
	public LocationIdentifier location;
	public int latency;

	public LocationLatency(LocationIdentifier location, int latency) {
		this.location = location;
		this.latency = latency;
	}
	
	@Override
	public int compareTo(LocationLatency o) {
		// Equal latencies compare as 0, so sorting gives no defined order among locations with the
		// same latency.
		return (latency > o.latency ? 1 :
			(latency < o.latency ? -1 : 0));
	}
}
