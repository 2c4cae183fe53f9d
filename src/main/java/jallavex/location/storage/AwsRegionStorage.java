/*
 * Location storage over the fixed AWS region set that delegates node placement, available
 * locations and latency queries to its own AwsLocationProvider. The server-to-server and
 * client-to-server getters both return the same latency object, which is built from the region
 * table when the storage is created.
 */
package jallavex.location.storage;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationConfiguration;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.latencies.ManyToManyLatencies;
import jallavex.location.provider.AwsLocationProvider;

import java.util.Set;

public class AwsRegionStorage extends AbstractLocationStorage implements ServerClientLocationStorage {

    /**
     * Created once per storage instance; both latency getters hand out this same object.
     */
    ManyToManyLatencies latencies = new AwsManyToManyLatencies();
    private static final long serialVersionUID = 8914732062096607043L;

    protected final AwsLocationProvider provider = new AwsLocationProvider();

    public AwsRegionStorage(LocationConfiguration configuration) {
        super(configuration);
    }

    @Override
    public AwsLocationProvider getProvider() {
        return provider;
    }

    /**
     * Returns the provider's one-way value, half the table's round trip, or -1 when either
     * location is unknown.
     */
    @Override
    public int getLatency(LocationIdentifier source, LocationIdentifier destination) {
        return provider.getLatency(source, destination);
    }

    @Override
    public boolean hasLatency(LocationIdentifier source, LocationIdentifier... destinations) {
        return provider.hasLatency(source, destinations);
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
    public ManyToManyLatencies getServerToServerLatencies() {
        return latencies;
    }

    @Override
    public ManyToManyLatencies getClientToServerLatencies() {
        return latencies;
    }
}
