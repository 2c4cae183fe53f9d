/*
 * Collects measured latencies between individual nodes in a nested source-to-target map, where a
 * later measurement of a pair overwrites the earlier one. storeLatencies merges new values into
 * the held map, and hasLatencies checks whether given pairs are covered. getMergedCopy lays new
 * values over a copy of the nested maps without changing the held state. Equality and hash code
 * follow the map contents, and print lists each row by node name.
 */
package jallavex.location.storage;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplorationLatencies implements Serializable {

    private static final long serialVersionUID = -5898690533326384452L;
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Maps a source node to a map from target node to latency; LinkedHashMap keeps first-insertion
     * order for printing.
     */
    protected final Map<NodeIdentifier, Map<NodeIdentifier, Integer>> latencies;

    public ExplorationLatencies() {
        latencies = new LinkedHashMap<>();
    }

    /**
     * Pairs in updateLatencies overwrite stored ones and pairs not mentioned are kept; a source
     * whose inner map is empty still gets a row.
     */
    public void storeLatencies(Map<NodeIdentifier, Map<NodeIdentifier, Integer>> updateLatencies) {
        for (NodeIdentifier source : updateLatencies.keySet()) {
            if (!latencies.containsKey(source))
                latencies.put(source, new LinkedHashMap<>());
            for (NodeIdentifier target : updateLatencies.get(source).keySet()) {
                latencies.get(source).put(target, updateLatencies.get(source).get(target));
            }
        }
    }

    /**
     * False when the source has no row; with no targets, true whenever the source has a row, even
     * an empty one.
     */
    public boolean hasLatencies(NodeIdentifier source, NodeIdentifier... targets) {
        if (!latencies.containsKey(source)) return false;
        for (NodeIdentifier target : targets) {
            if (!latencies.get(source).containsKey(target))
                return false;
        }
        return true;
    }

    /**
     * Example: with stored A→B = 10, merging A→B = 12 and A→C = 5 yields A→B = 12 and A→C = 5,
     * while the stored A→B stays 10.
     */
    public Map<NodeIdentifier, Map<NodeIdentifier, Integer>> getMergedCopy(Map<NodeIdentifier, Map<NodeIdentifier, Integer>> mergeLatencies) {
        Map<NodeIdentifier, Map<NodeIdentifier, Integer>> result = getCopy(latencies);
        for (NodeIdentifier source : mergeLatencies.keySet()) {
            if (!result.containsKey(source))
                result.put(source, new LinkedHashMap<>());
            for (NodeIdentifier target : mergeLatencies.get(source).keySet()) {
                result.get(source).put(target, mergeLatencies.get(source).get(target));
            }
        }
        return result;
    }

    /**
     * Makes new outer and inner maps, so changing the copy's maps leaves the source intact; the
     * node keys and Integer values are shared.
     */
    protected Map<NodeIdentifier, Map<NodeIdentifier, Integer>> getCopy(Map<NodeIdentifier, Map<NodeIdentifier, Integer>> someLatencies) {
        Map<NodeIdentifier, Map<NodeIdentifier, Integer>> result = new LinkedHashMap<>();
        for (NodeIdentifier source : someLatencies.keySet()) {
            result.put(source, new LinkedHashMap<>());
            for (NodeIdentifier target : someLatencies.get(source).keySet()) {
                result.get(source).put(target, someLatencies.get(source).get(target));
            }
        }
        return result;
    }

    /**
     * Writes one line per source, with target names and values separated by commas.
     */
    public String print() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        for (NodeIdentifier source : latencies.keySet()) {
            sb.append(String.format("%n  ::%s:: %s",
                    source.getName(),
                    latencies.get(source).entrySet().stream().map(e -> e.getKey().getName()+ ": "+e.getValue()).collect(Collectors.joining(", "))
            ));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The count is the number of source rows, not the number of distinct nodes or pairs.
        return String.format("%s: latencies between %d nodes", getClass().getSimpleName(), latencies.size());
    }

    /**
     * Hashes only the map contents, in line with equals below.
     */
    @Override
    public int hashCode() {
        return Objects.hash(latencies);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ExplorationLatencies)) return false;
        ExplorationLatencies other = (ExplorationLatencies) o;
        return Objects.equals(latencies, other.latencies);
    }
}
