package jallavex.location.latencies;

import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;

/**
 * A many-to-many latency tabel/matrix.
 * Stores latencies/distances between (all) source and (all) target nodes.
 */
public interface ManyToManyLatencies extends Serializable {
    /**
     * Gets the latencies from the given source to any target.
     * @param source The source node.
     * @return All latencies from the source node.
     */
    OneToManyLatencies getLatencies(LocationIdentifier source);

    /**
     * Gets the latency/distance between from the given source to the target node.
     * @param source The source node.
     * @param target The target node.
     * @return The latency to the target from the source node.
     */
    int getLatency(LocationIdentifier source, LocationIdentifier target);

    /**
     * Checks whether there is a latency between source and target.
     * @param source The source.
     * @param target The target.
     * @return True if there is a latency between source and target.
     */
    boolean hasLatency(LocationIdentifier source, LocationIdentifier target);

    /**
     * Checks whether there is at least one latency for the given source.
     * @param source The source.
     * @return True if there is at least one latency for the source.
     */
    boolean hasSource(LocationIdentifier source);

    /**
     * Gets the number of sources that have at least one latency.
     * @return The number of sources that have at least one latency.
     */
    int getNumberOfSources();

    /**
     * Gets all source locations.
     * @return The source locations.
     */
    Iterable<LocationIdentifier> getSources();
}
