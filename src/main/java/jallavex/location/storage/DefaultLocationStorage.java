/*
 * Holds a set of locations, the location of each node, and a server-to-server latency object that
 * can be rebuilt from measured replica latencies. Latency queries go to the current latency
 * object, while location queries read the maps directly. storeLatencies accepts only strictly
 * increasing optimization iterations. It replaces the latency object with a merged copy: existing
 * rows are carried over, and each pair of replicas writes its measured latency under the pair's
 * locations. Client-to-server latencies are always empty here.
 */
package jallavex.location.storage;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.Location;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.latencies.DefaultManyToManyLatencies;
import jallavex.location.latencies.ManyToManyLatencies;
import jallavex.location.latencies.MutableOneToManyLatencies;
import jallavex.location.latencies.NoneManyToManyLatencies;
import jallavex.location.provider.LocationProvider;
import jallavex.location.provider.NoneLocationProvider;
import jallavex.optimization.latencies.SystemLatencies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultLocationStorage implements ServerClientLocationStorage {

	private static final long serialVersionUID = -8393182313634114441L;
	
    protected final LocationProvider provider;
    protected final Map<LocationIdentifier, Location> locations;
    protected final Map<NodeIdentifier, LocationIdentifier> locationByNode;
    /**
     * Last iteration whose latencies were stored; storeLatencies rejects any number that is not
     * greater than it.
     */
    protected int optimizationIteration;

    protected ManyToManyLatencies serverLocationLatencies;

    public DefaultLocationStorage(int optimizationIteration, LocationProvider provider, Map<LocationIdentifier, Location> locations, Map<NodeIdentifier, LocationIdentifier> locationByNode, ManyToManyLatencies serverLocationLatencies) {
        this.optimizationIteration = optimizationIteration;
        this.provider = provider;
        this.locations = locations;
        this.locationByNode = locationByNode;
        this.serverLocationLatencies = serverLocationLatencies;
    }

    /**
     * Starts with no latencies and iteration -1, so the first storeLatencies call with iteration 0
     * or more is accepted; a later location with the same identifier replaces an earlier one.
     */
    public DefaultLocationStorage(List<Location> locations, List<LocatedNodeIdentifier> nodes) {
        this.optimizationIteration = -1;
        this.provider = new NoneLocationProvider();
        this.locations = new HashMap<>();
        this.locationByNode = new HashMap<>();
        this.serverLocationLatencies = new NoneManyToManyLatencies();
        for (Location location : locations) {
            this.locations.put(location.getIdentifier(), location);
        }
        for (LocatedNodeIdentifier node : nodes) {
            // Each located node is its own key, so a lookup with any equal NodeIdentifier finds
            // its location.
            locationByNode.put(node, node.getLocation());
        }
    }

    @Override
    public int getLatency(LocationIdentifier source, LocationIdentifier destination) {
        return serverLocationLatencies.getLatency(source, destination);
    }

    /**
     * False for an unknown source even when no destinations are given; otherwise true only if the
     * latency object reports a latency from the source to every destination.
     */
    @Override
    public boolean hasLatency(LocationIdentifier source, LocationIdentifier... destinations) {
        boolean result = serverLocationLatencies.hasSource(source);
        if (result) {
            for (LocationIdentifier target : destinations) {
                if (!serverLocationLatencies.hasLatency(source, target))
                    return false;
            }
        }
        return result;
    }

    @Override
    public LocationProvider getProvider() {
        return provider;
    }

    @Override
    public Set<LocationIdentifier> getAvailableLocations() {
        // Returns the map's live key view, not a copy.
        return locations.keySet();
    }

    @Override
    public LocationIdentifier getLocation(NodeIdentifier identifier) {
        // Returns null for a node that has no entry.
        return locationByNode.get(identifier);
    }

    @Override
    public ManyToManyLatencies getServerToServerLatencies() {
        return serverLocationLatencies;
    }

    /**
     * Returns a new empty latency object on each call.
     */
    @Override
    public ManyToManyLatencies getClientToServerLatencies() {
        return new NoneManyToManyLatencies();
    }

    /**
     * Example: once iteration 3 is stored, a call with 3 throws and a call with 4 proceeds.
     */
    public void storeLatencies(SystemLatencies latencies, int optimizationIteration) {
        if (this.optimizationIteration >= optimizationIteration)
            throw new IllegalArgumentException("Cannot store latencies for outdated optimization iteration!");
        this.optimizationIteration = optimizationIteration;

        // Starts from mutable copies of the existing rows, so sources with no new measurements
        // keep their old latencies.
        Map<LocationIdentifier, MutableOneToManyLatencies> result = new HashMap<>();
        for (LocationIdentifier source : serverLocationLatencies.getSources()) {
            result.put(source, new MutableOneToManyLatencies(serverLocationLatencies.getLatencies(source)));
        }
        // Every ordered pair of replicas, including a replica with itself, stores its latency
        // under the two replicas' locations; when several replicas share a location, the pair
        // visited last wins for that location pair.
        for (NodeIdentifier sourceNode : latencies.getReplicas()) {
            LocationIdentifier source = locationByNode.get(sourceNode);
            // A source location seen for the first time gets an empty row.
            if (!result.containsKey(source))
                result.put(source, new MutableOneToManyLatencies(source));
            MutableOneToManyLatencies sourceLatencies = result.get(source);
            for (NodeIdentifier targetNode : latencies.getReplicas()) {
                LocationIdentifier target = locationByNode.get(targetNode);
                sourceLatencies.storeLatency(target, latencies.getReplicaLatency(sourceNode, targetNode));
            }
        }
        // The whole object is replaced, so a caller still holding the old one from
        // getServerToServerLatencies keeps the old values.
        serverLocationLatencies = new DefaultManyToManyLatencies(new ArrayList<>(result.values()));
    }
}
