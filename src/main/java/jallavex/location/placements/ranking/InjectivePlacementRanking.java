/*
 * Ranks placements from an InjectiveScenePlacementGenerator using client request counts and stored
 * latencies; the class acts both as the placement generator and as the ranking strategy. It
 * creates one OldDefaultAverageLatencyCalculation per placement and estimates each one's agreement
 * latency from the server-to-server latencies. It then feeds every client location's request
 * count, with that location's client-to-server latencies, into every calculation. The filled
 * calculations go to DefaultAverageLatencyRanking.create, which sorts them into ranks.
 */
package jallavex.location.placements.ranking;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.location.measurements.LocationRequestCount;
import jallavex.location.measurements.LocationRequestCounts;
import jallavex.location.placements.InjectiveScenePlacementGenerator;
import jallavex.location.placements.OldAverageLatencyCalculation;
import jallavex.location.placements.OldDefaultAverageLatencyCalculation;
import jallavex.location.placements.Placement;
import jallavex.location.placements.PlacementGenerator;
import jallavex.location.storage.ServerClientLocationStorage;

import java.util.ArrayList;
import java.util.List;

public class InjectivePlacementRanking implements PlacementGenerator, PlacementRankingStrategy {
    protected final LocationRequestCounts clientRequestCounts;
    protected final ReconfigurableStandbyGroupView view;
    protected final ServerClientLocationStorage locationStorage;
    protected final int placementMemberCount;

    public InjectivePlacementRanking(final LocationRequestCounts clientRequestCounts,
            final ReconfigurableStandbyGroupView view, final ServerClientLocationStorage locationStorage) {
        this.clientRequestCounts = clientRequestCounts;
        this.view = view;
        this.locationStorage = locationStorage;
        // Members per placement are active nodes minus tolerated faults, computed once at
        // construction.
        this.placementMemberCount = view.getActiveNodeCount() - view.getFaultTolerance().getToleratedFaults();
    }

    public AverageLatencyRanking rankPlacements() {
        AverageLatencyRanking result = null;
        List<OldAverageLatencyCalculation> calculations = calculateAverageLatency(clientRequestCounts,
                generatePossiblePlacements(), view);
        // The returned ranking is a DefaultAverageLatencyRanking built from calculations in
        // generator order; create does the sorting.
        result = DefaultAverageLatencyRanking.create(placementMemberCount, calculations);
        return result;
    }

    protected List<OldAverageLatencyCalculation> calculateAverageLatency(final LocationRequestCounts requestCounts,
            final List<Placement> possiblePlacements, final ReconfigurableStandbyGroupView view) {
        List<OldAverageLatencyCalculation> calculations = new ArrayList<OldAverageLatencyCalculation>(
                possiblePlacements.size());
        for (Placement placement : possiblePlacements) {
            calculations.add(new OldDefaultAverageLatencyCalculation(placement));
        }
        // Agreement estimates run for all placements before any request counts are added.
        for (OldAverageLatencyCalculation calculation : calculations) {
            calculation.estimateAgreementLatency(locationStorage.getServerToServerLatencies());
        }
        // Locations form the outer loop and placements the inner one, with the latency lookup
        // repeated per pair; L locations and P placements mean L × P calls to countRequests.
        for (LocationRequestCount count : requestCounts.getCounts()) {
            for (OldAverageLatencyCalculation calculation : calculations) {
                calculation.countRequests(count,
                        locationStorage.getClientToServerLatencies().getLatencies(count.getLocationIdentifier()));
            }
        }
        return calculations;
    }

    public List<Placement> generatePossiblePlacements() {
        return new InjectiveScenePlacementGenerator(view).generatePossiblePlacements();
    }
}
