package jallavex.location.latencies;

import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * A one-to-many location latency table/map.
 * Stores latencies/distances between one source and multiple target nodes.
 */
public interface OneToManyLatencies extends Serializable {
    /**
     * Gets the source node of all contained latencies.
     * @return The source node.
     */
    LocationIdentifier getSource();

    /**
     * Gets the latency/distance between from the given from source to target node.
     * @param target The target node.
     * @return The latency to the target from the source node.
     */
    int getLatency(LocationIdentifier target);

    /**
     * Checks whether there is a latency between source and target.
     * @param target The target.
     * @return True if there is a latency between source and target.
     */
    boolean hasLatency(LocationIdentifier target);

    /**
     * Gets the number of targets.
     * @return The number of targets that have at least one latency.
     */
    int getNumberOfTargets();

    /**
     * Gets all targets of the latencies.
     * @return The target nodes.
     */
    List<LocationIdentifier> getTargets();
}
