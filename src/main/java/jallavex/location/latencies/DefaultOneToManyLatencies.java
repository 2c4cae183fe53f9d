package jallavex.location.latencies;

import jallavex.location.identity.LocationIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link OneToManyLatencies} that receives a source, a targets array and a latencies array.
 * For each target one latency must be present in the respective position of the latencies array.
 */
public class DefaultOneToManyLatencies implements OneToManyLatencies {
    private static final long serialVersionUID = -522608320635881356L;

    protected final LocationIdentifier source;

    protected final Map<LocationIdentifier, Integer> latencies;

    /**
     * Initializes latencies between source and target, stores them in {@link #latencies}.
     */
    public DefaultOneToManyLatencies(LocationIdentifier source,
                                     Map<LocationIdentifier, Integer> latencies) {
        this.source = source;
        // The map is kept as given, not copied.
        this.latencies = latencies;
    }

    /**
     * Initializes latencies between source and target, stores them in {@link #latencies}.
     */
    public DefaultOneToManyLatencies(LocationIdentifier source,
                                     LocationIdentifier[] targets,
                                     int[] latencies) {
        this.source = source;
        // Pairs targets[i] with latencies[i]; latencies must be at least as long as targets, and
        // extras are ignored. A repeated target keeps its last value.
        this.latencies = new HashMap<>(latencies.length);
        for (int i = 0; i < targets.length; ++i) {
            this.latencies.put(targets[i], latencies[i]);
        }
    }

    @Override
    public LocationIdentifier getSource() {
        return source;
    }

    @Override
    public int getLatency(LocationIdentifier target) {
        // Unboxes the stored value, so a target without a latency throws; check hasLatency first.
        return latencies.get(target);
    }

    @Override
    public int getNumberOfTargets() {
        return latencies.keySet().size();
    }

    @Override
    public boolean hasLatency(LocationIdentifier target) {
        return latencies.containsKey(target);
    }

    @Override
    public List<LocationIdentifier> getTargets() {
        // A fresh list, so callers may change it without touching the map.
        return new ArrayList<>(latencies.keySet());
    }
}
