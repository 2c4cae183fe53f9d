/*
 * Resolves each client to a location through a client-to-location map, falling back to a node
 * location built from the client identifier when the client has no entry, and counts requests in
 * the inherited per-location map.
 */
package jallavex.location.measurements;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.identity.NodeLocationIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Collection of client request counts based on a client's location.
 *
 */
public class MappedClientRequestCounts extends ClientRequestCounts {

	private static final long serialVersionUID = 6182200222120222034L;

	protected final Map<Integer, LocationIdentifier> clientLocationMapping;

	public MappedClientRequestCounts(Map<Integer, LocationIdentifier> clientLocationMapping) {
		super();
		// The caller's map is kept by reference, so entries added to it later change the lookups
		// made here.
		this.clientLocationMapping = clientLocationMapping;
	}

	public MappedClientRequestCounts() {
		super();
		// Nothing in this class adds entries to this map, so with this constructor every client
		// takes the fallback path.
		clientLocationMapping = new HashMap<Integer, LocationIdentifier>();
	}

	@Override
	protected LocationIdentifier getLocationOfClient(int clientIdentifier) {
		if (this.clientLocationMapping.containsKey(clientIdentifier)) {
			return this.clientLocationMapping.get(clientIdentifier);
		} else {
			// A new identifier is built on every call, so repeated requests of one unmapped client
			// merge into one count only if that identifier type defines equality by value.
			LocationIdentifier locationIdentifier = new NodeLocationIdentifier(NodeIdentifier.client(clientIdentifier));
			return locationIdentifier;
		}
	}

	@Override
	public void countRequest(int clientIdentifier) {
		this.countRequest(getLocationOfClient(clientIdentifier));
	}

	@Override
	public void countRequests(int clientIdentifier, int count) {
		this.countRequests(getLocationOfClient(clientIdentifier), count);
	}

	@Override
	public Collection<LocationRequestCount> getCounts() {
		return counts.values();
	}
}
