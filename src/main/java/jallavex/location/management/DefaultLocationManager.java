/*
 * Turns latencies reported by replicas into a location optimization plan. It reduces the reports
 * into system latencies and adds them to the exploration latencies. It then ranks candidate
 * coordinated placements, lets a strategy enforcer choose instructions, and converts those into
 * optimization actions plus a list of nodes to provision. The enforcer and the exploration
 * latencies form the state that getState packages and installState replaces, and each plan embeds
 * the state getState returns after the strategy step. A second path, oldCalculateOptimizationPlan,
 * builds actions directly by diffing the current active and passive placements against the
 * best-ranked placement, using set-difference helpers and a seeded random choice of passive
 * joiners.
 */
package jallavex.location.management;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.management.exploration.OptimizationInstructions;
import jallavex.location.management.exploration.instructions.Instruction;
import jallavex.location.management.exploration.instructions.Provision;
import jallavex.location.management.exploration.strategy.HighestRankStrategyEnforcer;
import jallavex.location.management.exploration.strategy.MultiBreadthSearchStrategyEnforcer;
import jallavex.location.management.exploration.strategy.StrategyConfiguration;
import jallavex.location.management.exploration.strategy.StrategyEnforcer;
import jallavex.location.placements.CoordinatedPlacement;
import jallavex.location.placements.Placement;
import jallavex.location.placements.ranking.CoordinatedPlacementRanking;
import jallavex.location.placements.ranking.InjectiveLatencyPlacementRanker;
import jallavex.location.storage.ExplorationLatencies;
import jallavex.location.storage.ServerClientLocationStorage;
import jallavex.optimization.action.DefaultOptimizationPlan;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.AddAndRemovePassiveNodesAction;
import jallavex.optimization.action.group.AddTransitionNodeAction;
import jallavex.optimization.action.group.EnsureCoordinatorAction;
import jallavex.optimization.action.group.SwapNodesAction;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.AttachNodeAction;
import jallavex.optimization.latencies.LatencyReducer;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.state.DefaultLocationOptimizationState;
import jallavex.optimization.state.LocationOptimizationState;

import de.evrevo.util.log.AspectLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class DefaultLocationManager implements LocationManager {
	
	protected final AspectLogger logger;
	protected final NodeIdentifier self;
	/**
	 * Used only as an input to InjectiveLatencyPlacementRanker, in both planning paths.
	 */
	protected final ServerClientLocationStorage storage;
	/**
	 * Not final because installState replaces it with the latencies carried in a received state;
	 * calculateOptimizationPlan adds each iteration's reduced replica latencies to it and hands it
	 * to the strategy enforcer.
	 */
	protected ExplorationLatencies explorationLatencies;
	/**
	 * Chosen once in the constructor and kept; installState only feeds exploration state into it,
	 * so received state always goes into the enforcer type picked from passiveReplicas.
	 */
	protected final StrategyEnforcer strategyEnforcer;
	
	public DefaultLocationManager(NodeIdentifier self, LocationOptimizationConfiguration configuration, ServerClientLocationStorage storage, int passiveReplicas) {
		this.self = self;
		this.logger = AspectLogger.getOptimizationLogger(self, this.getClass());
		this.storage = storage;
		this.explorationLatencies = new ExplorationLatencies();
		// More than one passive replica selects the multi-breadth search enforcer; one, zero or a
		// negative count selects the highest-rank enforcer. Example: passiveReplicas = 2 gives
		// MultiBreadthSearchStrategyEnforcer, passiveReplicas = 1 gives
		// HighestRankStrategyEnforcer.
		this.strategyEnforcer = passiveReplicas > 1 
												? new MultiBreadthSearchStrategyEnforcer(self, configuration) 
												: new HighestRankStrategyEnforcer(self, configuration);

		logger.info("Created {} on {}.", this.getClass().getSimpleName(), self);
	}
	
	@Override
	public LocationOptimizationState getState() {
		// Builds a new state object on each call from the enforcer's current exploration state and
		// the current exploration latencies, so a call made after a strategy step reflects that
		// step.
		return new DefaultLocationOptimizationState(this.self, this.strategyEnforcer.getState(), this.explorationLatencies);
	}

	@Override
	public void installState(LocationOptimizationState state) {
		// The enforcer state and the latencies are both taken from the same received state, so the
		// next calculateOptimizationPlan starts from a consistent pair.
		this.strategyEnforcer.installState(state.getExplorationState());
		this.explorationLatencies = state.getExplorationLatencies();
	}

	@Override
	public LocationOptimizationPlan calculateOptimizationPlan(ReplicaGroupManager groupManager, List<ReplicaLatencies> collectedLatencies, int optimizationIteration) {
		// One action is added per instruction, in the order the enforcer returns them; digest
		// collects the multi-line report that is logged once at info level at the end.
		List<OptimizationAction> optimizations = new ArrayList<>();
		StringBuilder digest = new StringBuilder();
		digest.append(String.format("OptimizationPlan#%d (%s)%n", optimizationIteration, this.self.getName()));
		logger.debug("Calculating new placement optimization plan for optimization iteration {}.", optimizationIteration);

		/* 1. PREPROCESSING */
		
		// 1.1 reduce latencies from both perspectives: Server AND Client
		SystemLatencies systemLatencies = new LatencyReducer(
				this.self, 
				optimizationIteration, 
				groupManager.getCurrentView().getFaultTolerance().getEqualityQuorum(), 
				2,
				collectedLatencies, 
				groupManager.getCurrentView().getAllNodes()).reduce();
		// The reducer is configured with the view's equality quorum and all of its nodes. The
		// reduced replica latencies are stored before ranking and before the strategy step, so the
		// exploration latencies the enforcer receives already include this iteration.
		this.explorationLatencies.storeLatencies(systemLatencies.getReplicaLatencies());
		
		// DEBUG: storage
		logger.aspectInfo("{} {} EXPLORATION_LATENCIES: {}", optimizationIteration, this.self, this.explorationLatencies.print());
		logger.aspectInfo("{} {} SYSTEM_LATENCIES: {}", optimizationIteration, this.self, systemLatencies.toString());
		logLatencies(digest, optimizationIteration, systemLatencies);

		// 1.2 calculate ranking from system latencies
		CoordinatedPlacementRanking ranking = new InjectiveLatencyPlacementRanker(
				this.self, 
				systemLatencies, 
				groupManager.getCurrentView(), 
				this.storage).rankPlacements();
		// The ranking is derived from the reduced system latencies, the current view and the
		// location storage; its best placement is only logged here, and choosing the next
		// placement is left to the enforcer.
		logger.aspectInfo("{} {} RANKING: {}", optimizationIteration, this.self, ranking.toString());
		logRanking(digest, groupManager.getCurrentView(), ranking);
		
		// 1.3 log placements
		logPlacements(digest, groupManager.getCurrentView().getPlacement(), ranking.getBestPlacement(), groupManager.getCurrentView().getActivePlacement(), groupManager.getCurrentView().getPassivePlacement());

		/* 2. PLACEMENT SEARCH */
		
		OptimizationInstructions instructions = this.strategyEnforcer.executeStrategyStep(optimizationIteration, groupManager, new StrategyConfiguration(groupManager.getCurrentView().getPassiveNodeCount(), 10, 0.5f, false), ranking, this.explorationLatencies);
		logInstructions(digest, instructions);
		
		/* 3. TRANSFORMATION */
		
		List<LocatedNodeIdentifier> nodesToProvision = new ArrayList<>();
		// Each instruction becomes an action built against the current view. Provision
		// instructions also have their node resolved through the view into nodesToProvision, so
		// that list holds view identifiers in instruction order.
		for (Instruction instruction : instructions.getInstructions()) {
			optimizations.add(instruction.getAction(groupManager.getCurrentView()));
			if (instruction instanceof Provision) {
				nodesToProvision.add(groupManager.getCurrentView().getNode(((Provision) instruction).getNode().getNode()));
			}
		}
		
		// getState() is called after the strategy step, so the plan carries the enforcer state and
		// exploration latencies as they stand after this iteration; instructions.toString()
		// becomes the plan's summary text.
		LocationOptimizationPlan result = new DefaultOptimizationPlan(this.self,
				instructions.toString(),
				optimizations, 
				systemLatencies, 
				nodesToProvision, 
				this.getState(),
				groupManager.getCurrentView());
		
		logger.debug("Developed optimization plan: {}", result);
		digest.append(String.format("Resulting Plan: %n%s", result.toString()));
		logger.info("{}", digest.toString());
		logger.aspectInfo("{} {} PLAN: {}", optimizationIteration, this.self, result.toString());
		return result;
	}

	/**
	 * Appends the reduced system latencies to the digest and logs them at debug level.
	 */
	protected void logLatencies(StringBuilder digest, int optimizationIteration, SystemLatencies systemLatencies) {
		digest.append(String.format("SystemLatencies: %n%s%n", systemLatencies.toString()));
		logger.debug("Reduced system latencies {}", systemLatencies);
	}

	/**
	 * The quorum size printed in both the debug message and the digest is the view's majority
	 * quorum, not the equality quorum the reducer was configured with.
	 */
	protected void logRanking(StringBuilder digest, ReconfigurableStandbyGroupView currentView, CoordinatedPlacementRanking ranking) {
		logger.debug("Calculated ranking for a {}-node quorum out of {} available nodes.{}{}", 
				currentView.getFaultTolerance().getMajorityQuorum(), 
				currentView.getAllNodeCount(), 
				String.format("%n"), 
				ranking);
		digest.append(String.format("Ranking (%d out of %d): %n%s%n", 
				currentView.getFaultTolerance().getMajorityQuorum(), 
				currentView.getAllNodeCount(), 
				ranking.toString()));
	}
	
	/**
	 * Each placement goes to the debug log and, one per line, to the digest; toString is called on
	 * every placement, so none may be null.
	 */
	protected void logPlacements(StringBuilder digest, CoordinatedPlacement currentPlacement, CoordinatedPlacement bestPlacement, CoordinatedPlacement activePlacement, CoordinatedPlacement passivePlacement) {
		logger.debug("{} calculates the optimization actions to deploy the best placement.", this.self);
		logger.debug("Best: {}", bestPlacement);
		logger.debug("Current: {}", currentPlacement);
		logger.debug("Active: {}", activePlacement);
		logger.debug("Passive: {}", passivePlacement);
		digest.append(String.format("Best: %s%n", bestPlacement.toString()));
		digest.append(String.format("Current: %s%n", currentPlacement.toString()));
		digest.append(String.format("Active: %s%n", activePlacement.toString()));
		digest.append(String.format("Passive: %s%n", passivePlacement.toString()));
	}

	protected void logInstructions(StringBuilder digest, OptimizationInstructions instructions) {
		logger.debug("OptimizationInstructions: {}", instructions);
		digest.append(String.format("OptimizationInstructions: %s%n", instructions.toString()));
	}
	
	/**
	 * Maps a located node to the identifier the current view holds for its underlying node, which
	 * is the form actions and nodesToProvision use.
	 */
	protected LocatedNodeIdentifier getLocatedNodeIdentifier(ReplicaGroupManager groupManager, LocatedNode node) {
		return groupManager.getCurrentView().getNode(node.getNode());
	}

	/**
	 * List form of the lookup above; the result has the same size and order as the input.
	 */
	protected List<LocatedNodeIdentifier> getLocatedNodeIdentifier(ReplicaGroupManager groupManager, List<LocatedNode> nodes) {
		List<LocatedNodeIdentifier> result = new ArrayList<>(nodes.size());
		for (LocatedNode node : nodes) {
			result.add(groupManager.getCurrentView().getNode(node.getNode()));
		}
		return result;
	}
	
	/**
	 * Builds a plan without the strategy enforcer by diffing the current active and passive
	 * placements against the best-ranked placement and turning the differences into swap and
	 * passive-replacement actions. It does not add to explorationLatencies, but the plan still
	 * embeds getState().
	 */
	public LocationOptimizationPlan oldCalculateOptimizationPlan(ReplicaGroupManager groupManager, List<ReplicaLatencies> collectedLatencies, int optimizationIteration) {
		StringBuilder digest = new StringBuilder();
		logger.debug("Calculating new placement optimization plan for optimization iteration {}.", optimizationIteration);
		List<OptimizationAction> optimizations = new ArrayList<>();
		// Seeding with the iteration number makes the passive-joiner draw repeatable: for the same
		// iteration and the same candidate order, the same nodes are picked.
		Random random = new Random(optimizationIteration);
		ReconfigurableStandbyGroupView currentView = groupManager.getCurrentView();
		
		SystemLatencies systemLatencies = new LatencyReducer(
				this.self, 
				optimizationIteration, 
				currentView.getFaultTolerance().getEqualityQuorum(), 
				2,
				collectedLatencies, 
				currentView.getAllNodes()).reduce();
		digest.append(String.format("OptimizationPlan#%d (%s)%n", optimizationIteration, this.self.getName()));
		digest.append(String.format("SystemLatencies: %n%s%n", systemLatencies.toString()));
		logger.debug("Reduced system latencies {}", systemLatencies);

		// get the best placement from the ranking
		CoordinatedPlacementRanking ranking = new InjectiveLatencyPlacementRanker(
				this.self, 
				systemLatencies, 
				currentView, 
				this.storage).rankPlacements();

		// DEBUG: request counts of the system latencies
		logger.debug("RequestsCounts {}", systemLatencies.getRequestCounts().print());

		logger.debug("Calculated ranking for a {}-node quorum out of {} available nodes.{}{}", 
				currentView.getFaultTolerance().getMajorityQuorum(), 
				currentView.getAllNodeCount(), 
				String.format("%n"), 
				ranking);
		digest.append(String.format("Ranking (%d out of %d): %n%s%n", 
				currentView.getFaultTolerance().getMajorityQuorum(), 
				currentView.getAllNodeCount(), 
				ranking.toString()));
		CoordinatedPlacement bestPlacement = ranking.getBestPlacement();
		CoordinatedPlacement activePlacement = currentView.getActivePlacement();
		CoordinatedPlacement passivePlacement = currentView.getPassivePlacement();

		StringBuilder activeSteps = new StringBuilder();
		StringBuilder passiveSteps = new StringBuilder();
		String activeSeparator = "";
		String passiveSeparator = "";

		logger.debug("{} calculates the optimization actions to deploy the best placement.", this.self);
		logger.debug("Current: {}", currentView.getPlacement());
		logger.debug("Current active: {}", activePlacement);
		logger.debug("Current passive: {}", passivePlacement);
		logger.debug("Best: {}", bestPlacement);
		digest.append(String.format("Current Placement: %n%s%n", currentView.getPlacement().toString()));
		digest.append(String.format("Current Active: %n%s%n", activePlacement.toString()));
		digest.append(String.format("Current Passive: %n%s%n", passivePlacement.toString()));
		digest.append(String.format("Best: %n%s%n", bestPlacement.toString()));
		
		// get nodes to be used in SwapNodesAction
		List<LocatedNode> mustJoinActive = calculateNodesThatMustJoinActiveView(activePlacement, bestPlacement);
		logger.debug("Nodes to be added to active view: " + mustJoinActive);

		// Both lists come from set differences over HashSets, so their order is unspecified and
		// the entries are paired purely by index below. Example: active {A, B, C} and best {A, B,
		// D} give join [D] and leave [C].
		List<LocatedNode> canLeaveActive = calculateNodesThatCanLeaveActiveView(activePlacement, bestPlacement);
		logger.debug("Nodes that can be removed from active view: " + canLeaveActive);
		digest.append(String.format("Join Active: %n%s%n", mustJoinActive.toString()));
		digest.append(String.format("Leave Active: %n%s%n", canLeaveActive.toString()));

		List<LocatedNodeIdentifier> mustLeaveActive = new ArrayList<>();
		// Pairs the i-th joiner with the i-th entry of canLeaveActive, so canLeaveActive needs at
		// least as many entries as mustJoinActive, or get throws IndexOutOfBoundsException.
		for (int i = 0; i < mustJoinActive.size(); i++) {
			mustLeaveActive.add(groupManager.getCurrentView().getNode(canLeaveActive.get(i).getNode()));
		}

		// get nodes to be used in AddAndRemovePassiveNodesAction
		List<LocatedNodeIdentifier> mustJoinPassive = calculateNodesToJoinPassiveView(
				currentView.getAvailableNodes(),
				currentView.getAllNodes(),
				passivePlacement.getNodeCount(), 
				random,
				mustLeaveActive);

		// The passive joiners above are drawn with a count equal to the current passive placement
		// size. Nodes moving into active are counted here as leaving passive.
		List<LocatedNode> canLeavePassive = calculateNodesThatCanLeavePassiveView(passivePlacement, bestPlacement, mustJoinActive);
		logger.debug("Nodes that can be removed from passive view: " + canLeavePassive);
		logger.debug("Nodes that can be added to passive view: " + mustJoinPassive);
		digest.append(String.format("Join Passive: %n%s%n", mustJoinPassive.toString()));
		digest.append(String.format("Leave Passive: %n%s%n", canLeavePassive.toString()));

		// Only passive joiners that the current view lists as neither active nor passive need
		// provisioning; the loops below attach such a node just before the action that brings it
		// in.
		List<LocatedNodeIdentifier> nodesToProvision = calculateNodesToProvision(
				mustJoinPassive,
				currentView);
		digest.append(String.format("Provision: %n%s%n", nodesToProvision.toString()));

		// add optimization actions to deploy the best found placement
		if (mustLeaveActive.contains(activePlacement.getCoordinator())) {
			// If the current coordinator is among the nodes leaving active, the role is first
			// moved to a node that is in both the current active and the best placement, before
			// any swap removes it.
			optimizations.add(new EnsureCoordinatorAction(calculateNodeThatWillRemainInActiveView(activePlacement, bestPlacement).getNode()));
		}
		// Declared outside the loop because afterwards i equals mustJoinActive.size(), the offset
		// from which the second loop continues in mustJoinPassive and canLeavePassive.
		int i;
		for (i = 0; i < mustJoinActive.size(); i++) {
			logger.debug("Therer are {} nodes to join active!", mustJoinActive.size());
			optimizations.add(new AddTransitionNodeAction(currentView.getNode(mustJoinActive.get(i).getNode())));
			// The i-th passive joiner is used by the i-th swap, so mustJoinPassive and
			// canLeavePassive must hold at least mustJoinActive.size() entries.
			if (nodesToProvision.contains(mustJoinPassive.get(i))) {
				optimizations.add(new AttachNodeAction(mustJoinPassive.get(i)));
			}
			// Each swap adds one node to active, removes one from active, adds one to passive and
			// removes one from passive in a single action; the last argument is always false here.
			optimizations.add(new SwapNodesAction(
					currentView.getNode(mustJoinActive.get(i).getNode()),
					currentView.getNode(canLeaveActive.get(i).getNode()),
					currentView.getNode(mustJoinPassive.get(i)),
					currentView.getNode(canLeavePassive.get(i).getNode()),
					false));
			// These step strings feed only the plan's summary text, not the actions.
			activeSteps.append(String.format("%s::Add:%s:Remove:%s>>", activeSeparator, mustJoinActive.get(i).getNode().getName(), canLeaveActive.get(i).getNode().getName()));
			passiveSteps.append(String.format("%s::Add%s:Remove:%s>>", passiveSeparator, mustJoinPassive.get(i).getName(), canLeavePassive.get(i).getNode().getName()));
			passiveSeparator = ", ";
			activeSeparator = ", ";
		}
		// optimization actions to align passive view with best found placement.
		optimizations.add(new EnsureCoordinatorAction(bestPlacement.getCoordinator()));
		// After the swaps the best placement's coordinator is ensured, then each remaining passive
		// joiner replaces one leaving passive node. Example: three passive joiners and one active
		// joiner give one swap at index 0, then j = 0 and 1 use indices 1 and 2. If
		// mustJoinPassive is shorter than mustJoinActive, the bound is negative and the loop is
		// skipped.
		for (int j = 0; j < mustJoinPassive.size() - mustJoinActive.size(); j++) {
			if (nodesToProvision.contains(mustJoinPassive.get(i + j))) {
				optimizations.add(new AttachNodeAction(mustJoinPassive.get(i + j)));
			}
			optimizations.add(new AddAndRemovePassiveNodesAction(mustJoinPassive.get(i + j), currentView.getNode(canLeavePassive.get(i + j).getNode())));
			passiveSteps.append(String.format("%s<<%s::%s>>", passiveSeparator, mustJoinPassive.get(i + j).getName(), canLeavePassive.get(i + j).getNode().getName()));
			passiveSeparator = ", ";
		}

		// create the optimization plan
		LocationOptimizationPlan result = new DefaultOptimizationPlan(
				this.self, 
				String.format("Active (%s), Passive(%s), Coordinator(%s)", activeSteps.toString(), passiveSteps.toString(), bestPlacement.getCoordinator().getName()),
				optimizations, 
				systemLatencies, 
				nodesToProvision, 
				this.getState(),
				currentView);
		logger.debug("Developed optimization plan: {}", result);
		digest.append(String.format("Resulting Plan: %n%s", result.toString()));
		logger.aspectInfo("{} {} PLAN: {}", optimizationIteration, this.self, result.toString());
		logger.info("{}", digest.toString());
		return result;
	}

	/**
	 * Returns the first node, in the next placement's order, that also appears in the current
	 * active placement, compared with equals; placements sharing no node end in
	 * IllegalStateException.
	 */
	protected LocatedNode calculateNodeThatWillRemainInActiveView(Placement currentActivePlacement, Placement nextPlacement) {
		for (LocatedNode nodeInNextPlacement : nextPlacement.getLocatedNodes()) {
			for (LocatedNode nodeInCurrentPlacement : currentActivePlacement.getLocatedNodes()) {
				if (nodeInNextPlacement.equals(nodeInCurrentPlacement)) {
					return nodeInNextPlacement;
				}
			}
		}
		throw new IllegalStateException("There must be at least one node that stays in placement!");
	}

	/**
	 * Duplicates collapse in the HashSet and the returned order is unspecified.
	 */
	protected List<LocatedNode> calculateNodesThatMustJoinActiveView(Placement currentActivePlacement, Placement nextPlacement) {
		// all nodes of the new placement that are not placed in the current active
		Set<LocatedNode> mustJoinActive = new HashSet<>(nextPlacement.getLocatedNodes());
		mustJoinActive.removeAll(currentActivePlacement.getLocatedNodes());
		return new ArrayList<>(mustJoinActive);
	}

	/**
	 * Set difference in the other direction. For equal-sized placements without duplicates, it has
	 * exactly as many entries as calculateNodesThatMustJoinActiveView returns, which the index
	 * pairing in the plan relies on.
	 */
	protected List<LocatedNode> calculateNodesThatCanLeaveActiveView(Placement currentActivePlacement, Placement nextPlacement) {
		// all nodes, from those placed in the current active, that are not present in the new placement
		Set<LocatedNode> canLeaveActive = new HashSet<>(currentActivePlacement.getLocatedNodes());
		canLeaveActive.removeAll(nextPlacement.getLocatedNodes());
		return new ArrayList<>(canLeaveActive);
	}

	/**
	 * Keeps input order and duplicates; a node needs provisioning only when the current view
	 * reports it neither active nor passive.
	 */
	protected List<LocatedNodeIdentifier> calculateNodesToProvision(List<LocatedNodeIdentifier> nodesToJoinPassive, ReconfigurableStandbyGroupView currentView) {
		List<LocatedNodeIdentifier> nodesToProvision = new ArrayList<>();
		for (LocatedNodeIdentifier node : nodesToJoinPassive) {
			if (!currentView.isActive(node) && !currentView.isPassive(node)) {
				nodesToProvision.add(node);
			}
		}
		return nodesToProvision;
	}

	/**
	 * Calculates which nodes will/must join the passive view. Takes into account that nodes
	 * already in the active view cannot join the passive, thus leading to potential exhaustion
	 * of available hosts to replicate. For this case, the nodes that are leaving the active
	 * view can be considered to join the passive view instead.
	 */
	protected List<LocatedNodeIdentifier> calculateNodesToJoinPassiveView(List<LocatedNodeIdentifier> availableProcesses, List<LocatedNodeIdentifier> activeProcesses, int nodeCount, Random random, List<LocatedNodeIdentifier> leavingProcesses) {
		// Candidates are the available identifiers minus every entry of the second list. Only if
		// none remain do the leaving identifiers become candidates, and if there are none either,
		// an immutable empty list is returned whatever nodeCount is.
		List<LocatedNodeIdentifier> canJoinPassive = new ArrayList<>(availableProcesses);
		canJoinPassive.removeAll(activeProcesses);
		if (canJoinPassive.size() == 0) {
			canJoinPassive.addAll(leavingProcesses);
		}
		if (canJoinPassive.size() == 0) {
			return Collections.emptyList();
		}

		List<LocatedNodeIdentifier> mustJoinPassive = new ArrayList<>();
		// Draws nodeCount distinct candidates without replacement by removing a random index each
		// round; if nodeCount exceeds the candidates, nextInt(0) throws IllegalArgumentException.
		// Example: candidates [X, Y, Z] and nodeCount 2 remove two of them in the order the random
		// generator picks.
		for (int i = 0; i < nodeCount; i++) {
			mustJoinPassive.add(canJoinPassive.remove(random.nextInt(canJoinPassive.size())));
		}
		return mustJoinPassive;
	}

	/**
	 * Example: passive {P, Q}, best {A, B, Q} and active joiners [D] give {P, D} in unspecified
	 * order. Entry i is the node removed from passive in the i-th swap, and the entries after the
	 * swaps are used by the replacement loop.
	 */
	protected List<LocatedNode> calculateNodesThatCanLeavePassiveView(Placement currentPassivePlacement, Placement nextPlacement, List<LocatedNode> mustJoinActive) {
		// all nodes, from those placed in the current passive, that are not present in the new placement, plus those joining the active
		Set<LocatedNode> canLeavePassive = new HashSet<>(currentPassivePlacement.getLocatedNodes());
		canLeavePassive.removeAll(nextPlacement.getLocatedNodes());
		canLeavePassive.addAll(mustJoinActive);
		return new ArrayList<>(canLeavePassive);
	}
}
