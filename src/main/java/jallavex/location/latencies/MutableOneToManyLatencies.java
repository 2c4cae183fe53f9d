package jallavex.location.latencies;

import jallavex.location.identity.LocationIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable implementation of {@link OneToManyLatencies} that receives a source, a targets array and a latencies array.
 * For each target one latency must be present in the respective position of the latencies array. Furthermore, it can
 * be empty.
 */
public class MutableOneToManyLatencies extends DefaultOneToManyLatencies {
    private static final long serialVersionUID = -522608320635881356L;

    /**
     * Initializes latencies to other nodes from source.
     */
    public MutableOneToManyLatencies(LocationIdentifier source) {
        // Backed by its own empty HashMap so storeLatency can add targets.
        super(source, new HashMap<>());
    }

    /**
     * Initializes latencies between source and target, stores them in {@link #latencies}.
     */
    public MutableOneToManyLatencies(OneToManyLatencies latencies) {
        this(latencies.getSource());
        // Copies entry by entry, so later changes to either table do not affect the other; a
        // source with no targets gives an empty table.
        for (LocationIdentifier target : latencies.getTargets()) {
            this.latencies.put(target, latencies.getLatency(target));
        }
    }

    /**
     * Initializes latencies between source and target, stores them in {@link #latencies}.
     */
    public MutableOneToManyLatencies(LocationIdentifier source,
                                     Map<LocationIdentifier, Integer> latencies) {
        // storeLatency writes into this map, so it must accept put, and the caller sees the
        // additions.
        super(source, latencies);
    }

    /**
     * Initializes latencies between source and target, stores them in {@link #latencies}.
     */
    public MutableOneToManyLatencies(LocationIdentifier source,
                                     LocationIdentifier[] targets,
                                     int[] latencies) {
        super(source, targets, latencies);
    }

    /**
     * Adds a latency to the latencies of the source node. Replaces any old value.
     * @param target The target to which the latency is measured.
     * @param latency The latency from source to target.
     */
    public void storeLatency(LocationIdentifier target, int latency) {
        latencies.put(target, latency);
    }
}
