package jallavex.location.latencies;

import jallavex.location.identity.LocationIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ManyToManyLatencies} that receives a map of source and {@link OneToManyLatencies}
 * in the constructor. All latencies must be complete, i.e. for the number of sources n and targets t the map needs
 * to contain n latencies to t as targets.
 */
public class DefaultManyToManyLatencies implements ManyToManyLatencies {
    private static final long serialVersionUID = 3911131744115399992L;

    protected final Map<LocationIdentifier, OneToManyLatencies> latencies;

    public DefaultManyToManyLatencies(Map<LocationIdentifier, OneToManyLatencies> latencies) {
        // The map is kept as given, not copied, so later changes to it show through this table.
        this.latencies = latencies;
    }

    public DefaultManyToManyLatencies(List<OneToManyLatencies> latencies) {
        // A source appearing twice in the list keeps only its last entry.
        this.latencies = new HashMap<>(latencies.size());
        for (OneToManyLatencies oneToManyLatency : latencies) {
            this.latencies.put(oneToManyLatency.getSource(), oneToManyLatency);
        }
    }

    @Override
    public Set<LocationIdentifier> getSources() {
        return latencies.keySet();
    }

    @Override
    public int getLatency(LocationIdentifier source, LocationIdentifier target) {
        // The source must be present; for an unknown source the lookup yields null and this
        // throws.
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
        // hasSource is tested first, so an unknown source gives false instead of a null
        // dereference.
        return hasSource(source) && latencies.get(source).hasLatency(target);
    }

    @Override
    public boolean hasSource(LocationIdentifier source) {
        return latencies.containsKey(source);
    }
}
