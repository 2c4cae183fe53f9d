/*
 * Holds a map from each source to its OneToManyLatencies and answers lookups against it. The
 * no-argument constructor starts from an empty HashMap. Every query reads the latencies map
 * inherited from DefaultManyToManyLatencies, so later lookups see changes made through the map
 * passed in or through the set that getSources returns.
 */
package jallavex.location.latencies;

import jallavex.location.identity.LocationIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A many-to-many latency tabel/matrix.
 * Stores latencies/distances between (all) source and (all) target nodes.
 */
public class MutableManyToManyLatencies extends DefaultManyToManyLatencies {
    private static final long serialVersionUID = 3911131744115399992L;

    public MutableManyToManyLatencies() {
        this(new HashMap<>());
    }

    public MutableManyToManyLatencies(Map<LocationIdentifier, OneToManyLatencies> latencies) {
        super(latencies);
    }

    public MutableManyToManyLatencies(List<OneToManyLatencies> latencies) {
        super(latencies);
    }

    @Override
    public Set<LocationIdentifier> getSources() {
        // Returns the map's live key set, not a copy, so removing a key here also removes that
        // source's latencies.
        return latencies.keySet();
    }

    @Override
    public int getLatency(LocationIdentifier source, LocationIdentifier target) {
        // For an unknown source, get returns null and the chained call then throws a
        // NullPointerException, so callers check hasSource first.
        return latencies.get(source).getLatency(target);
    }

    @Override
    public OneToManyLatencies getLatencies(LocationIdentifier source) {
        return latencies.get(source);
    }

    @Override
    public int getNumberOfSources() {
        return latencies.keySet().size();
    }

    @Override
    public boolean hasLatency(LocationIdentifier source, LocationIdentifier target) {
        return hasSource(source) && latencies.get(source).hasLatency(target);
    }

    @Override
    public boolean hasSource(LocationIdentifier source) {
        return latencies.containsKey(source);
    }
}
