/*
 * Holds placements in rank order, each with its average latency and its agreement latency. It also
 * keeps a per-rank node count map and each node's rank entry, and answers lookups by rank or by
 * node. Index i of placements, latencies and agreementLatencies describes the same placement; the
 * constructor checks this by comparing lengths, and the count list is read with the same index.
 * Getters that take a rank return null or -1 outside the valid range instead of throwing.
 * Subclasses build instances through static create methods and define equals; hashCode here covers
 * only the three arrays.
 */
package jallavex.location.placements.ranking;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.placements.Placement;

import de.evrevo.util.arguments.IntArguments;
import de.evrevo.util.arguments.ObjectArguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AbstractPlacementRanking<P extends Placement> implements AverageLatencyRanking {
    private static final long serialVersionUID = -175809174247385593L;
    protected final int placementMemberCount;
    protected final P[] placements;
    protected final int[] latencies;
    protected final int[] agreementLatencies;
    /**
     * When filled by the create methods, counts.get(i) maps each node to how often it appears in
     * placements 0..i; its size is not checked against placements.
     */
    protected final List<Map<NodeIdentifier, NodeCount>> counts;
    /**
     * Keyed by node, so getHighestRankOf is a single map lookup; iteration order follows the ranks
     * list given to the constructor.
     */
    protected final Map<NodeIdentifier, NodeRank> ranks;

    public AbstractPlacementRanking(int placementMemberCount, P[] placements, int[] latencies, int[] agreementLatencies,
            List<Map<NodeIdentifier, NodeCount>> counts, List<NodeRank> ranks) {
        this.placementMemberCount = IntArguments.intPositive(placementMemberCount);
        this.placements = ObjectArguments.objectNotNull(placements);
        this.latencies = ObjectArguments.objectNotNull(latencies);
        this.agreementLatencies = ObjectArguments.objectNotNull(agreementLatencies);
        this.counts = ObjectArguments.objectNotNull(counts);
        this.ranks = new LinkedHashMap<NodeIdentifier, NodeRank>();
        // If the list names a node twice, the later NodeRank replaces the value but the key keeps
        // its first position in iteration order.
        for (NodeRank rank : ObjectArguments.objectNotNull(ranks)) {
            this.ranks.put(rank.node, rank);
        }
        // Only the three array lengths are compared; placementMemberCount is only checked to be
        // positive, and counts and ranks are not checked against the arrays.
        if ((placements.length != latencies.length) || (latencies.length != agreementLatencies.length)) {
            throw new IllegalArgumentException("Placements and latencies do not match!");
        }
    }

    public List<Map<NodeIdentifier, NodeCount>> getNodeCounts() {
        return counts;
    }

    public Map<NodeIdentifier, NodeCount> getNodeCountsMap(int rank) {
        if (rank >= 0 && rank < counts.size())
            return counts.get(rank);
        return null;
    }

    public boolean containsNode(NodeIdentifier node) {
        return ranks.containsKey(node);
    }

    /**
     * Returns a new list sorted by descending count through NodeCount.compareTo, so callers can
     * reorder it without touching the stored map.
     */
    public List<NodeCount> getNodeCounts(int rank) {
        if (rank >= 0 && rank < counts.size()) {
            List<NodeCount> result = new ArrayList<NodeCount>(counts.get(rank).values());
            Collections.sort(result);
            return result;
        }
        return null;
    }

    /**
     * Walks from rank down to 0 and returns the entry from the highest-indexed map that holds the
     * node; it returns null if none does or if rank is out of range. With the cumulative maps from
     * create, the map at rank already holds every node seen earlier.
     */
    public NodeCount getNodeCountUntil(NodeIdentifier node, int rank) {
        if (rank >= 0 && rank < counts.size()) {
            for (int i = rank; i >= 0; i--) {
                if (counts.get(i).containsKey(node)) {
                    return counts.get(i).get(node);
                }
            }
            return null;
        }
        return null;
    }

    public int getPlacementMemberCount() {
        return placementMemberCount;
    }

    public int getPlacementCount() {
        return placements.length;
    }

    /**
     * Returns the same value as getPlacementCount.
     */
    public int getLength() {
        return placements.length;
    }

    /**
     * Index 0 is the first entry in the order that create sorted; an empty ranking makes this
     * throw ArrayIndexOutOfBoundsException.
     */
    public P getBestPlacement() {
        return placements[0];
    }

    public P getPlacement(int rank) {
        if (rank >= 0 && rank < placements.length)
            return placements[rank];
        return null;
    }

    public P[] getRankedPlacements() {
        return placements;
    }

    public int getAverageLatency(int rank) {
        if (rank >= 0 && rank < latencies.length)
            return latencies[rank];
        return -1;
    }

    /**
     * When the ranking is built by create, the returned rank is the index of the first placement
     * containing the node; null if the node is absent.
     */
    public NodeRank getHighestRankOf(final NodeIdentifier node) {
        return ranks.get(node);
    }

    public NodeRank getHighestRankOf(final LocatedNode node) {
        return ranks.get(node.getNode());
    }

    public int getAgreementLatency(int rank) {
        if (rank >= 0 && rank < agreementLatencies.length)
            return agreementLatencies[rank];
        return -1;
    }

    public String digest() {
        return String.format("%s (%s placements)", getClass().getSimpleName(), placements.length);
    }

    public int hashCode() {
        int result = 17;
        result = 37 * result + Arrays.hashCode(placements);
        result = 37 * result + Arrays.hashCode(latencies);
        result = 37 * result + Arrays.hashCode(agreementLatencies);
        return result;
    }

    @Override
    public String toString() {
        // The default node-count rank is the square of the first placement's node count, e.g. 3
        // nodes give 9; the overload clamps it when it exceeds the number of placements.
        return toString(true, latencies.length,
                placements.length == 0 ? 0 : placements[0].getNodeCount() * placements[0].getNodeCount());
    }

    public String toString(boolean withNodeCounts, int rank, int nodeCountAfter) {
        if (getPlacementCount() <= 0) {
            return "No placements";
        }
        // A rank outside 0..length is replaced by length, which passes this check, so the
        // recursion stops after one extra call.
        if (rank < 0 || rank > latencies.length) {
            return toString(withNodeCounts, latencies.length, nodeCountAfter);
        }
        // With 10 placements and 4 nodes in the first, 16 exceeds 10 and the call repeats with
        // min(16, 10) = 10; with 10 count maps, getNodeCounts(10) then returns null, which prints
        // as null.
        if (nodeCountAfter < 0 || nodeCountAfter > latencies.length) {
            return toString(withNodeCounts, rank,
                    Math.min(placements[0].getNodeCount() * placements[0].getNodeCount(), latencies.length));
        }
        StringBuilder sb = new StringBuilder(String.format("%s%n", getClass().getSimpleName()));
        String separator = "";
        // A line break is placed before every row except the first, and the header already ends
        // with one.
        for (int i = 0; i < placements.length; i++) {
            sb.append(String.format("%s#%3d Latency: %3d (Agreement: %3d), %s", separator, i, latencies[i],
                    agreementLatencies[i], withNodeCounts ? placements[i].toString(counts.get(i)) : placements[i].toString()));
            separator = String.format("%n");
        }
        sb.append(String.format("%nNode counts at rank #%d: %s", nodeCountAfter, getNodeCounts(nodeCountAfter)));
        // Ranks are listed in the map's insertion order, not sorted by rank.
        sb.append(String.format("%nRanks: %s", ranks.values().stream().map(e -> {
            return e.toString();
        }).collect(Collectors.joining(", "))));
        return sb.toString();
    }
}
