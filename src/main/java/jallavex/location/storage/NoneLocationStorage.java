/*
 * Answers location questions without any latency data: available locations and node locations come
 * from a NoneLocationProvider created with the storage, while every latency query reports nothing
 * known. Callers that check hasLatency before getLatency always get false, and the many-to-many
 * views are empty NoneManyToManyLatencies objects.
 */
package jallavex.location.storage;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationConfiguration;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.latencies.ManyToManyLatencies;
import jallavex.location.latencies.NoneManyToManyLatencies;
import jallavex.location.provider.LocationProvider;
import jallavex.location.provider.NoneLocationProvider;

import java.util.Set;

/**
 * Provides only the client and server locations.
 * <p>
 * The latencies are always -1. Many-to-many latencies are always provided as {@link NoneManyToManyLatencies}.
 */
public class NoneLocationStorage extends AbstractLocationStorage implements ServerClientLocationStorage {

	private static final long serialVersionUID = 6034586996249382677L;

	protected final NoneLocationProvider provider;

	public NoneLocationStorage(LocationConfiguration configuration) {
		super(configuration);
		this.provider = new NoneLocationProvider();
	}

	@Override
	public Set<LocationIdentifier> getAvailableLocations() {
		return provider.getAvailableLocations();
	}

	@Override
	public LocationIdentifier getLocation(NodeIdentifier identifier) {
		return provider.getLocation(identifier);
	}

	@Override
	public int getLatency(LocationIdentifier source, LocationIdentifier destination) {
		// -1 is returned for every pair, including a location paired with itself, so callers must
		// treat negative values as unknown.
		return -1;
	}

	@Override
	public boolean hasLatency(LocationIdentifier source, LocationIdentifier... destinations) {
		return false;
	}

	@Override
	public LocationProvider getProvider() {
		return provider;
	}

	@Override
	public ManyToManyLatencies getServerToServerLatencies() {
		// A fresh object is built on each call, so two calls never return the same instance.
		return new NoneManyToManyLatencies();
	}

	@Override
	public ManyToManyLatencies getClientToServerLatencies() {
		return new NoneManyToManyLatencies();
	}

}
