/*
 * Holds, for one reporting node and iteration, a latency row per source node, keyed by that
 * source, plus a maximum over all rows. It is built either with an explicit maximum or by
 * computing one from the rows, and sanitize produces a restricted copy whose rows come from each
 * row's own sanitize. Lookups take a source and then a target; getLatency answers -1 for an
 * unknown source, while getLatencyUnsafe expects the source to be present.
 */
package jallavex.optimization.latencies;

import jallavex.identity.NodeIdentifier;
import jallavex.location.latencies.OneToManyNodeLatencies;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManyToManyNodeLatencies extends NodeLatencies {

    private static final long serialVersionUID = -1366685257579036498L;

    protected final Map<NodeIdentifier, OneToManyNodeLatencies> latencies;
    /**
     * Largest latency over all rows; the computing constructor keeps it at least 1, the explicit
     * one stores it as given.
     */
    protected final int maxLatency;

    public ManyToManyNodeLatencies(NodeIdentifier source,
                                   int optimizationIteration,
                                   Map<NodeIdentifier, OneToManyNodeLatencies> latencies,
                                   int maxLatency) {
        super(source, optimizationIteration);
        this.latencies = latencies;
        this.maxLatency = maxLatency;
    }

    public ManyToManyNodeLatencies(NodeIdentifier source,
                                   int optimizationIteration,
                                   Map<NodeIdentifier, OneToManyNodeLatencies> latencies) {
        super(source, optimizationIteration);
        this.latencies = latencies;

        // A set suffices because only the largest of the per-row maxima is needed.
        Set<Integer> maxLatencies = new HashSet<>();
        for (OneToManyNodeLatencies oneToManyLatencies : latencies.values()) {
            maxLatencies.add(oneToManyLatencies.getMaxLatency());
        }
        int maximum = -1;
        if (maxLatencies.size() > 0) {
            maximum = Collections.max(maxLatencies);
        }
        // Non-positive maxima, including -1 for an empty map, fall back to 1; e.g. rows with
        // maxima 0 and 0 give 1, rows with 8 and 30 give 30.
        if (maximum > 0) {
            maxLatency = maximum;
        } else {
            logger.warn("Maximum latency for {} of {} is {}. Setting to default value {}!", getClass().getSimpleName(), source.getName(), maximum, 1);
            maxLatency = 1;
        }
    }

    public Map<NodeIdentifier, OneToManyNodeLatencies> getLatencies() {
        return latencies;
    }

    public int getMaxLatency() {
        return maxLatency;
    }

    /**
     * Unlike getLatency, there is no presence check on source, so callers must know the row
     * exists.
     */
    public int getLatencyUnsafe(NodeIdentifier source, NodeIdentifier target) {
        return latencies.get(source).getLatency(target);
    }

    public int getLatency(NodeIdentifier source, NodeIdentifier target) {
        if (!latencies.containsKey(source)) {
            return -1;
        }
        return latencies.get(source).getLatency(target);
    }

    public OneToManyNodeLatencies getLatencies(NodeIdentifier source) {
        return latencies.get(source);
    }

    public int getNumberOfSources() {
        return latencies.size();
    }

    public int getNumberOfTargets(NodeIdentifier source) {
        if (!latencies.containsKey(source)) {
            return 0;
        }
        return latencies.get(source).getNumberOfTargets();
    }

    /**
     * Keeps only the listed sources that have a row, sanitizes each row against targets, and drops
     * rows whose sanitize returns null. The maximum over the kept rows is passed explicitly, so it
     * stays -1 when no row survives instead of falling back to 1.
     */
    public ManyToManyNodeLatencies sanitize(List<NodeIdentifier> sources, List<NodeIdentifier> targets, int valueQuorum, int penaltyFactor) {
        Map<NodeIdentifier, OneToManyNodeLatencies> sanitizedLatencies = new HashMap<>();
        int max = -1;
        for (NodeIdentifier source : sources) {
            if (!latencies.containsKey(source)) {
                continue;
            }
            OneToManyNodeLatencies sanitizedTargetLatencies = latencies.get(source).sanitize(targets, valueQuorum, penaltyFactor);
            if (sanitizedTargetLatencies == null) {
                logger.error("Node {} measured no valid latencies.", source);
                continue;
            }
            if (sanitizedTargetLatencies.getMaxLatency() > max) {
                max = sanitizedTargetLatencies.getMaxLatency();
            }
            sanitizedLatencies.put(source, sanitizedTargetLatencies);
        }

        return new ManyToManyNodeLatencies(source, optimizationIteration, sanitizedLatencies, max);
    }

    public String print() {
        StringBuilder sb = new StringBuilder(String.format("%s (%s, %d)", getClass().getSimpleName(), source.getName(), optimizationIteration));
        if (latencies.size() > 0) {
            for (OneToManyNodeLatencies singleLatencies : latencies.values()) {
               sb.append(String.format("%n%s", singleLatencies.toString()));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format("%s (%s, %d) (%d clientServerLatencies, Use print() for details)", getClass().getSimpleName(), source.getName(), optimizationIteration, latencies.size());
    }

    /**
     * Source and maxLatency are ignored, so reports from different nodes with equal rows and
     * iteration compare equal; hashCode uses the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ManyToManyNodeLatencies)) {
            return false;
        }

        ManyToManyNodeLatencies other = (ManyToManyNodeLatencies) o;
        return optimizationIteration == other.optimizationIteration &&
                latencies.equals(other.latencies);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + optimizationIteration;
        result = 37 * result + latencies.hashCode();
        return result;
    }
}
