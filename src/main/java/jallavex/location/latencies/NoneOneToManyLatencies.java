/*
 * Represents one source with no measured targets: it keeps the given identifier as its source,
 * reports no latency for any target and reports zero targets.
 */
package jallavex.location.latencies;

import jallavex.location.identity.LocationIdentifier;

import java.util.Collections;
import java.util.List;

/**
 * Empty implementation of {@link OneToManyLatencies} that has a source but no targets.
 */
public class NoneOneToManyLatencies implements OneToManyLatencies {
    private static final long serialVersionUID = -1142451344847505306L;

    protected final LocationIdentifier identifier;

    public NoneOneToManyLatencies(LocationIdentifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public LocationIdentifier getSource() {
        return identifier;
    }

    @Override
    public boolean hasLatency(LocationIdentifier target) {
        return false;
    }

    @Override
    public int getLatency(LocationIdentifier target) {
        // -1 means that no latency was measured, which is the same value that
        // OneToManyNodeLatencies.getLatency returns for an absent target.
        return -1;
    }

    @Override
    public int getNumberOfTargets() {
        return 0;
    }

    @Override
    public List<LocationIdentifier> getTargets() {
        // Returns the shared immutable empty list, so callers cannot add targets through it.
        return Collections.emptyList();
    }
}
