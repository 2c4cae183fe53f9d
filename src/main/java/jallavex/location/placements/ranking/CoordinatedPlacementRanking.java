/*
 * Builds a ranking of coordinated placements from latency calculations. create sorts the
 * calculations, then copies each one's placement and latencies into parallel arrays by rank,
 * accumulating node counts and first ranks as it goes. The result is handed to the shared base
 * constructor; equality compares the placement array and both latency arrays.
 */
package jallavex.location.placements.ranking;

import jallavex.identity.NodeIdentifier;
import jallavex.location.placements.CoordinatedPlacement;
import jallavex.location.placements.PlacementAverageLatencyCalculation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CoordinatedPlacementRanking extends AbstractPlacementRanking<CoordinatedPlacement> {
    private static final long serialVersionUID = -175809174247385593L;

    public CoordinatedPlacementRanking(int placementMemberCount, CoordinatedPlacement[] placements, int[] latencies,
            int[] agreementLatencies, List<Map<NodeIdentifier, NodeCount>> counts, List<NodeRank> ranks) {
        super(placementMemberCount, placements, latencies, agreementLatencies, counts, ranks);
    }

    public static CoordinatedPlacementRanking create(int placementMemberCount,
            List<PlacementAverageLatencyCalculation> calculations) {
        CoordinatedPlacement[] placements = new CoordinatedPlacement[calculations.size()];
        int[] latencies = new int[calculations.size()];
        int[] agreementLatencies = new int[calculations.size()];
        List<Map<NodeIdentifier, NodeCount>> counts = new ArrayList<Map<NodeIdentifier, NodeCount>>();
        Map<NodeIdentifier, NodeRank> ranks = new LinkedHashMap<NodeIdentifier, NodeRank>();
        // Sorts the caller's list in place by the calculations' natural ordering, which decides
        // which placement becomes rank 0.
        Collections.sort(calculations);
        // One running map carries counts across ranks, and a copy is stored per rank so later
        // updates leave earlier snapshots intact. For example, placements {A,B} then {B,C} give
        // rank 0 {A:1,B:1} and rank 1 {A:1,B:2,C:1}.
        Map<NodeIdentifier, NodeCount> nodeCountsMap = new LinkedHashMap<NodeIdentifier, NodeCount>();
        for (int i = 0; i < calculations.size(); i++) {
            placements[i] = calculations.get(i).getPlacement();
            latencies[i] = calculations.get(i).getAverageLatency();
            agreementLatencies[i] = calculations.get(i).getAgreementLatency();
            for (NodeIdentifier node : placements[i].getNodes()) {
                if (!nodeCountsMap.containsKey(node)) {
                    nodeCountsMap.put(node, new NodeCount(node, 0));
                }
                // NodeCount is immutable, so the entry is replaced with a new object holding the
                // count plus one.
                nodeCountsMap.put(node, new NodeCount(node, nodeCountsMap.get(node).getCount() + 1));
            }
            counts.add(new LinkedHashMap<NodeIdentifier, NodeCount>(nodeCountsMap));
            for (NodeIdentifier node : placements[i].getNodes()) {
                // Only the first rank at which a node appears is kept, so in the example A and B
                // get rank 0 and C gets rank 1.
                if (!ranks.containsKey(node)) {
                    ranks.put(node, new NodeRank(node, i));
                }
            }
            
        }
        return new CoordinatedPlacementRanking(placementMemberCount, placements, latencies, agreementLatencies, counts,
                new ArrayList<>(ranks.values()));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CoordinatedPlacementRanking)) {
            return false;
        }
        CoordinatedPlacementRanking other = (CoordinatedPlacementRanking) o;
        // Counts and ranks are not compared; when built by create they follow from the placements.
        return Arrays.equals(placements, other.placements) && Arrays.equals(latencies, other.latencies)
                && Arrays.equals(agreementLatencies, other.agreementLatencies);
    }

}
