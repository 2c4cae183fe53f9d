/*
 * Ranks every coordinated placement the group view allows by estimated request delay. A
 * CoordinatedPlacementGenerator over the view supplies the placements. Each one gets a
 * PlacementAverageLatencyCalculation built with this node, the system latencies and the view's
 * majority and equality quorums. The estimates are run and the list is passed to
 * CoordinatedPlacementRanking.create; both ranking methods perform the same steps and return a new
 * ranking on each call.
 */
package jallavex.location.placements.ranking;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;
import jallavex.location.placements.CoordinatedPlacement;
import jallavex.location.placements.CoordinatedPlacementGenerator;
import jallavex.location.placements.PlacementAverageLatencyCalculation;
import jallavex.location.storage.ServerClientLocationStorage;
import jallavex.optimization.latencies.SystemLatencies;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailedInjectiveLatencyPlacementRanker implements PlacementRankingStrategy {
    protected final Logger logger;
    protected final NodeIdentifier self;
    protected final SystemLatencies latencies;
    protected final ReconfigurableStandbyGroupView groupView;
    protected final ServerClientLocationStorage locationStorage;
    protected final int placementMemberCount;

    public DetailedInjectiveLatencyPlacementRanker(final NodeIdentifier self, final SystemLatencies latencies,
            final ReconfigurableStandbyGroupView view, final ServerClientLocationStorage locationStorage) {
        this.self = self;
        // The logger name ends with this node's identifier, giving each node its own logger.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
        this.latencies = latencies;
        this.groupView = view;
        this.locationStorage = locationStorage;
        // Members per placement are active nodes minus tolerated faults, e.g. 4 active nodes
        // tolerating 1 fault give 3; the value is computed once here, so later changes in the
        // view's counts do not alter it.
        this.placementMemberCount = view.getActiveNodeCount() - view.getFaultTolerance().getToleratedFaults();
    }

    public CoordinatedPlacementRanking rankPlacements() {
        CoordinatedPlacementRanking result = null;
        // The generator's order does not matter, since create sorts the calculations before
        // assigning ranks.
        List<PlacementAverageLatencyCalculation> calculations = calculateAverageLatency(generatePossiblePlacements());
        result = CoordinatedPlacementRanking.create(placementMemberCount, calculations);
        return result;
    }

    public CoordinatedPlacementRanking rankDetailedPlacements() {
        CoordinatedPlacementRanking result = null;
        // Same calculation path as rankPlacements.
        List<PlacementAverageLatencyCalculation> calculations = calculateAverageLatency(generatePossiblePlacements());
        result = CoordinatedPlacementRanking.create(placementMemberCount, calculations);
        return result;
    }

    protected List<PlacementAverageLatencyCalculation> calculateAverageLatency(
            List<CoordinatedPlacement> possiblePlacements) {
        // Every calculation is constructed before the first estimate runs, and all estimates
        // finish before create sorts and reads the latencies.
        List<PlacementAverageLatencyCalculation> calculations = new ArrayList<>(possiblePlacements.size());
        for (CoordinatedPlacement placement : possiblePlacements) {
            calculations.add(new PlacementAverageLatencyCalculation(self, placement, latencies,
                    groupView.getFaultTolerance().getMajorityQuorum(),
                    groupView.getFaultTolerance().getEqualityQuorum()));
        }
        for (PlacementAverageLatencyCalculation calculation : calculations) {
            calculation.estimateRequestDelay();
        }
        return calculations;
    }

    public List<CoordinatedPlacement> generatePossiblePlacements() {
        // A new generator over the stored view is built on each call.
        return new CoordinatedPlacementGenerator(groupView).generatePossiblePlacements();
    }
}
