/*
 * Represents a latency table with no entries: it reports zero sources, no source or latency for
 * any pair, and -1 as the latency value.
 */
package jallavex.location.latencies;

import jallavex.location.identity.LocationIdentifier;

import java.util.ArrayList;

/**
 * Empty implementation of {@link ManyToManyLatencies}.
 */
public class NoneManyToManyLatencies implements ManyToManyLatencies {
    private static final long serialVersionUID = 1157085751697700487L;

    @Override
    public OneToManyLatencies getLatencies(LocationIdentifier source) {
        // Returns an empty per-source table for any source, even though hasSource is false, so
        // callers get an object rather than null.
        return new NoneOneToManyLatencies(source);
    }

    @Override
    public boolean hasLatency(LocationIdentifier source, LocationIdentifier target) {
        return false;
    }

    @Override
    public boolean hasSource(LocationIdentifier source) {
        return false;
    }

    @Override
    public int getLatency(LocationIdentifier source, LocationIdentifier target) {
        return -1;
    }

    @Override
    public int getNumberOfSources() {
        return 0;
    }

    @Override
    public Iterable<LocationIdentifier> getSources() {
        // Each call returns a new empty list.
        return new ArrayList<>();
    }
}
