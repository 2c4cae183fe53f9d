/*
 * Computes a plan that moves a replica group from its current active and passive placements toward
 * the best-ranked placement. The planning overload that takes request counts ranks placements,
 * then takes set differences between the current active and passive placements and the best one to
 * find nodes that join and leave. It draws replacement passive nodes at random, using a generator
 * seeded with the iteration number. It pairs these lists by index into transition, swap and
 * passive add/remove actions, and records each pair as a text step. The plan it returns also lists
 * the chosen passive nodes that the current view holds in neither role.
 */
package jallavex.location.management;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.measurements.LocationRequestCounts;
import jallavex.location.placements.Placement;
import jallavex.location.placements.ranking.InjectivePlacementRanking;
import jallavex.location.placements.ranking.PlacementRanking;
import jallavex.location.storage.ServerClientLocationStorage;
import jallavex.optimization.action.DefaultOptimizationPlan;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.action.group.AddAndRemovePassiveNodesAction;
import jallavex.optimization.action.group.AddTransitionNodeAction;
import jallavex.optimization.action.group.RemoveTransitionNodeAction;
import jallavex.optimization.action.group.SwapNodesAction;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.state.LocationOptimizationState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsLocationManager implements LocationManager {

    protected final Logger logger;
    protected final NodeIdentifier self;
    protected final ServerClientLocationStorage storage;

    public AwsLocationManager(NodeIdentifier self, ServerClientLocationStorage storage) {
        this.self = self;
        // The logger name appends this node's identifier to the canonical class name, so each node
        // instance logs under its own category.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
        this.storage = storage;
    }

    @Override
    public void installState(LocationOptimizationState state) {
    }

    @Override
    public LocationOptimizationState getState() {
        return null;
    }

    @Override
    public OptimizationPlan calculateOptimizationPlan(
        ReplicaGroupManager groupManager,
        List<ReplicaLatencies> collectedLatencies,
        int optimizationIteration
    ) {
        return null;
    }

    public OptimizationPlan calculateOptimizationPlan(
        ReconfigurableStandbyGroupView currentView,
        LocationRequestCounts requestCounts,
        int optimizationIteration
    ) {
        logger.debug("Calculating new placement optimization plan for optimization iteration {}.", optimizationIteration);

        // The new reconfiguration actions for this optimization.
        List<OptimizationAction> optimizations = new ArrayList<>();
        // Seeding with the iteration number makes the random passive picks repeat for the same
        // iteration, provided the candidate list has the same order.
        final Random random = new Random(optimizationIteration);
        // The ranking is built from the request counts, the current view and the stored locations;
        // only its best placement is used below.
        final PlacementRanking ranking = new InjectivePlacementRanking(requestCounts, currentView, storage).rankPlacements();
        // The quorum is only logged; for example, 4 active nodes tolerating 1 fault give a quorum
        // of 3.
        int quorum = currentView.getActiveNodeCount() - currentView.getFaultTolerance().getToleratedFaults();
        logger.info(
            "{} calculated placement ranking for a {}-node quorum out of {} {} available nodes.",
            this.self, quorum,
            currentView.getAllNodeCount(), currentView.getAvailableNodes().size()
        );
        logger.info("{}", ranking);
        final Placement bestPlacement = ranking.getBestPlacement();
        final Placement activePlacement = currentView.getActivePlacement();
        final Placement passivePlacement = currentView.getPassivePlacement();
        StringBuilder activeSteps = new StringBuilder();
        StringBuilder passiveSteps = new StringBuilder();
        // Separators start empty so the first step has no leading comma; each is set to ", " after
        // its first append.
        String activeSeparator = "";
        String passiveSeparator = "";

        // Calculate the optimizations to deploy the new placement:
        // We have to recompute the active view and the possibly also the passive view.
        // In both cases, this means we have to add nodes first, and only then can we remove some.
        // TODO personalize quorum and tolerated faults
        logger.info("{} calculates the optimization actions to deploy the best placement.", this.self);
        logger.info("Current: {}", currentView.getPlacement());
        logger.info("Current active: {}", activePlacement);
        logger.info("Current passive: {}", passivePlacement);
        logger.info("Best: {}", bestPlacement);

        /*
             Calculating which replicas can enter active configuration
         */
        List<LocatedNode> mustJoinActive = calculateNodesThatMustJoinActiveView(activePlacement, bestPlacement);
        logger.info("Nodes to be added to active view: " + mustJoinActive);

        /*
            Calculating which replicas can leave active configuration
         */
        List<LocatedNode> canLeaveActive = calculateNodesThatCanLeaveActiveView(activePlacement, bestPlacement);
        logger.info("Nodes that can be removed from active view: " + canLeaveActive);

        /*
            Calculating new passive nodes that must join passive view
         */
        List<LocatedNodeIdentifier> mustJoinPassive = calculateNodesToJoinPassiveView(currentView.getAvailableNodes(), currentView.getAllNodes(), passivePlacement.getNodeCount(), random);

        /*
            Calculating which replicas can leave passive configuration
         */
        List<LocatedNode> canLeavePassive = calculateNodesThatCanLeavePassiveView(passivePlacement, bestPlacement);
        logger.info("Nodes that can be removed from passive view: " + canLeavePassive);


        logger.info("Nodes that can be added to passive view: " + mustJoinPassive);

        // Swap the minimum number of replicas between active and passive views to ensure new placement
        int i;
        // Each node that must join the active view is paired by index with a leaving active node,
        // a new passive node and a leaving passive node. The lists come from hash sets, so the
        // pairing follows their iteration order, not placement order. i is declared outside the
        // loop so the passive loop can continue from the index after the last swap.
        for (i = 0; i < mustJoinActive.size(); i++) {
            // Within the action list, the joining node is added as a transition node, then
            // swapped, and only then removed from transition state.
            optimizations.add(new AddTransitionNodeAction(currentView.getNode(mustJoinActive.get(i).getNode())));
            optimizations.add(
                    new SwapNodesAction(
                            currentView.getNode(mustJoinActive.get(i).getNode()),
                            currentView.getNode(canLeaveActive.get(i).getNode()),
                            currentView.getNode(mustJoinPassive.get(i)),
                            currentView.getNode(canLeavePassive.get(i).getNode()),
                            false
                    )
            );
            // A step is rendered as <<joining::leaving>> identifiers; for example, node 5
            // replacing node 2 gives "<<5::2>>", and any later step is appended after ", ".
            activeSteps
                    .append(String.format("%s<<%d::%d>>", activeSeparator, mustJoinActive.get(i).getNode().getIdentifier(), canLeaveActive.get(i).getNode().getIdentifier()));
            passiveSteps
                    .append(String.format("%s<<%d::%d>>", passiveSeparator, mustJoinPassive.get(i).getIdentifier(), canLeavePassive.get(i).getNode().getIdentifier()));
            passiveSeparator = ", ";
            activeSeparator = ", ";
            optimizations.add(new RemoveTransitionNodeAction(currentView.getNode(mustJoinActive.get(i).getNode())));
        }

        // Remaining passive steps
        for (int j = 0; j < Math.min(mustJoinPassive.size(), canLeavePassive.size()) - mustJoinActive.size(); j++) {
            // The loop above bounds the remaining passive exchanges at min(joining passive,
            // leaving passive) minus the swaps already done, starting at index i. For example, 1
            // swap with 3 joining and 2 leaving passive nodes gives 2 - 1 = 1 extra step at index
            // 1. A zero or negative bound adds nothing.
            optimizations.add(
                    new AddAndRemovePassiveNodesAction(
                            mustJoinPassive.get(i + j),
                            currentView.getNode(canLeavePassive.get(i + j).getNode())
                    )
            );
            passiveSteps
                    .append(String.format("%s<<%d::%d>>", passiveSeparator, mustJoinPassive.get(i + j).getIdentifier(), canLeavePassive.get(i + j).getNode().getIdentifier()));
            passiveSeparator = ", ";
        }

        // The plan's name field carries the recorded steps, e.g. "Active (<<5::2>>),
        // Passive(<<7::3>>)"; latency requests and deprovisioned nodes are passed as null.
        return new DefaultOptimizationPlan(
            /*administrator*/ this.self,
            /*optimizationAlgorithmName*/ String.format("Active (%s), Passive(%s)", activeSteps.toString(), passiveSteps.toString()),
            /*actions*/ optimizations,
            /*latencyRequests*/ null,
            /*provisionNodes*/ calculateNodesToProvision(mustJoinPassive, currentView),
            /*deprovisionNodes*/ null,
            /*currentView*/ currentView
        );
    }

    /**
     * Computes the set difference of the next placement minus the current active placement.
     * Duplicates collapse, and the returned order follows HashSet iteration, with membership
     * decided by LocatedNode equality.
     */
    protected List<LocatedNode> calculateNodesThatMustJoinActiveView(Placement currentActivePlacement,
                                                                     Placement nextPlacement) {
        Set<LocatedNode> mustJoinActive = new HashSet<>(nextPlacement.getLocatedNodes());
        mustJoinActive.removeAll(currentActivePlacement.getLocatedNodes());
        return new ArrayList<>(mustJoinActive);
    }

    /**
     * Computes the reverse difference: current active nodes absent from the next placement. For
     * example, active {A,B,C} and next {B,C,D} give A here and D from the method above.
     */
    protected List<LocatedNode> calculateNodesThatCanLeaveActiveView(Placement currentActivePlacement,
                                                                     Placement nextPlacement) {
        Set<LocatedNode> canLeaveActive = new HashSet<>(currentActivePlacement.getLocatedNodes());
        canLeaveActive.removeAll(nextPlacement.getLocatedNodes());
        return new ArrayList<>(canLeaveActive);
    }

    /**
     * Candidates are the available nodes minus every node in the second list, which at the call
     * site is the view's all-nodes list; the comparison uses equals. nodeCount candidates are
     * drawn without replacement by random index, so no node is picked twice. A nodeCount of zero
     * yields an empty list, and running out of candidates makes nextInt(0) throw
     * IllegalArgumentException.
     */
    protected List<LocatedNodeIdentifier> calculateNodesToJoinPassiveView(List<LocatedNodeIdentifier> availableProcesses,
                                                                          List<LocatedNodeIdentifier> activeProcesses,
                                                                          int nodeCount,
                                                                          Random random) {
        List<LocatedNodeIdentifier> canJoinPassive = new ArrayList<>(availableProcesses);
        canJoinPassive.removeAll(activeProcesses);
        List<LocatedNodeIdentifier> mustJoinPassive = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            mustJoinPassive.add(
                canJoinPassive.remove(random.nextInt(canJoinPassive.size()))
            );
        }
        return mustJoinPassive;
    }

    /**
     * Returns the passive nodes that the next placement does not contain, with the same
     * set-difference and ordering rules as the active case.
     */
    protected List<LocatedNode> calculateNodesThatCanLeavePassiveView(Placement currentPassivePlacement,
                                                                      Placement nextPlacement) {
        Set<LocatedNode> canLeavePassive = new HashSet<>(currentPassivePlacement.getLocatedNodes());
        canLeavePassive.removeAll(nextPlacement.getLocatedNodes());
        return new ArrayList<>(canLeavePassive);
    }

    /**
     * Keeps only the chosen passive nodes that the current view holds neither as active nor as
     * passive, in input order.
     */
    protected List<LocatedNodeIdentifier> calculateNodesToProvision(List<LocatedNodeIdentifier> nodesToJoinPassive,
                                                                    ReconfigurableStandbyGroupView currentView) {
        List<LocatedNodeIdentifier> nodesToProvision = new ArrayList<>();
        for (LocatedNodeIdentifier node : nodesToJoinPassive) {
            if (!currentView.isActive(node) && !currentView.isPassive(node)) {
                nodesToProvision.add(node);
            }
        }
        return nodesToProvision;
    }
}
