/*
 * Builds a ranking of plain placements from OldAverageLatencyCalculation results. The steps are
 * the same as in the coordinated variant: sort, copy placement and latencies per rank, and keep
 * cumulative node counts and each node's first rank. Node ranks are kept in a list rather than a
 * map, so each membership check scans the ranks found so far.
 */
package jallavex.location.placements.ranking;

import jallavex.identity.NodeIdentifier;
import jallavex.location.placements.OldAverageLatencyCalculation;
import jallavex.location.placements.Placement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultAverageLatencyRanking extends AbstractPlacementRanking<Placement> {
    private static final long serialVersionUID = -175809174247385593L;

    public DefaultAverageLatencyRanking(int placementSize, Placement[] placements, int[] latencies,
            int[] agreementLatencies, List<Map<NodeIdentifier, NodeCount>> counts, List<NodeRank> ranks) {
        // placementSize becomes the base class's placementMemberCount and goes through its
        // positivity check.
        super(placementSize, placements, latencies, agreementLatencies, counts, ranks);
    }

    public static DefaultAverageLatencyRanking create(int placementSize,
            List<OldAverageLatencyCalculation> calculations) {
        Placement[] placements = new Placement[calculations.size()];
        int[] latencies = new int[calculations.size()];
        int[] agreementLatencies = new int[calculations.size()];
        List<Map<NodeIdentifier, NodeCount>> counts = new ArrayList<Map<NodeIdentifier, NodeCount>>();
        List<NodeRank> ranks = new ArrayList<>();
        // The input list is reordered in place; its natural order fixes which placement becomes
        // rank 0.
        Collections.sort(calculations);
        Map<NodeIdentifier, NodeCount> nodeCountsMap = new LinkedHashMap<NodeIdentifier, NodeCount>();
        for (int i = 0; i < calculations.size(); i++) {
            placements[i] = calculations.get(i).getPlacement();
            latencies[i] = calculations.get(i).getAverageLatency();
            agreementLatencies[i] = calculations.get(i).getAgreementLatency();
            for (NodeIdentifier node : placements[i].getNodes()) {
                if (!nodeCountsMap.containsKey(node)) {
                    nodeCountsMap.put(node, new NodeCount(node, 0));
                }
                nodeCountsMap.put(node, new NodeCount(node, nodeCountsMap.get(node).getCount() + 1));
            }
            // Copying the running map gives each rank its own snapshot over ranks 0 to i. For
            // example, {A,B} at rank 0 and {A,C} at rank 1 leave {A:1,B:1} and {A:2,B:1,C:1}.
            counts.add(new LinkedHashMap<NodeIdentifier, NodeCount>(nodeCountsMap));
            for (NodeIdentifier node : placements[i].getNodes()) {
                // A node gets a NodeRank only at its first appearance, so in the example C is
                // ranked 1 while A stays at 0.
                if (ranks.stream().noneMatch(rank -> rank.getNode().equals(node))) {
                    ranks.add(new NodeRank(node, i));
                }
            }
        }
        return new DefaultAverageLatencyRanking(placementSize, placements, latencies, agreementLatencies, counts,
                ranks);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DefaultAverageLatencyRanking)) {
            return false;
        }
        DefaultAverageLatencyRanking other = (DefaultAverageLatencyRanking) o;
        // Compares the same fields as the inherited hashCode, so equal rankings hash alike.
        return Arrays.equals(placements, other.placements) && Arrays.equals(latencies, other.latencies)
                && Arrays.equals(agreementLatencies, other.agreementLatencies);
    }
}
