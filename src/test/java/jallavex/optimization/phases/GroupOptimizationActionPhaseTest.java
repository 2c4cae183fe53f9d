package jallavex.optimization.phases;

import static jallavex.identity.NodeIdentifier.node;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.DefaultOptimizationPlan;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.AddTransitionNodeAction;
import jallavex.optimization.action.group.DefaultGroupOptimizer;
import jallavex.optimization.action.group.DefaultTransitionResult;
import jallavex.optimization.action.group.EnsureCoordinatorAction;
import jallavex.optimization.action.group.GroupOptimizationResult;
import jallavex.optimization.action.location.DefaultLocationOptimizer;
import jallavex.optimization.action.provisioning.SimulatedProvisioningOptimizer;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;
import jallavex.optimization.message.GroupModificationResultMessage;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.message.TransitionConfirmationMessage;
import jallavex.optimization.state.LocationOptimizationState;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Optimization phases of config/map-optimized (replicas 0 to 3 active, 4 passive) that a replica
 * runs on its own: the messages they need may come before the phase, or inside a state transfer.
 */
class GroupOptimizationActionPhaseTest {

	final FlexibleConfiguration configuration = DefaultFlexibleConfiguration.fromConfigurationDirectory(node(0),
			Paths.get("config/map-optimized"));

	/**
	 * The other active replicas' results for the second action of a plan come before replica 0
	 * has finished the first one: as it lags behind, or when the first action's results end the
	 * phase while its pending messages are handled.
	 */
	@Test
	void resultsForTheNextActionReachItsPhase() {
		ReplicaGroupManager groupManager = new ReplicaGroupManager(configuration);
		LocationOptimizationManager manager = manager(groupManager);
		// Pending when the phase starts: the first action's results end the phase, the rest goes on.
		List<OptimizationAction> actions = coordinators();
		for (OptimizationMessage result : results(groupManager, 0, actions))
			manager.addOutOfContextMessage(result);
		manager.nextOptimizationConfirmationPhase(10, plan(groupManager, manager, actions), 0);
		manager.onIteration(10);
		assertTrue(manager.getPhase() instanceof OffsetPhase, manager.getPhase().toString());

		// Received while the phase of the first action runs: the second action's results come first.
		actions = coordinators();
		manager.nextOptimizationConfirmationPhase(20, plan(groupManager, manager, actions), 0);
		List<OptimizationMessage> results = results(groupManager, 1, actions);
		for (OptimizationMessage result : results.subList(3, 6))
			manager.handleMessage(20, result);
		for (OptimizationMessage result : results.subList(0, 3))
			manager.handleMessage(20, result);
		assertFalse(manager.getPhase() instanceof OffsetPhase);
		manager.onIteration(21);
		assertTrue(manager.getPhase() instanceof OffsetPhase, manager.getPhase().toString());
	}

	/**
	 * Replica 4 transitions in. The active replicas' results of adding it were decided before the
	 * checkpoint of the state it was given, so it never sees them; its finished transition and the
	 * others' confirmations of it move it on to the next action.
	 */
	@Test
	void transitionNodeMovesOnOnceItsTransitionIsConfirmed() {
		ReplicaGroupManager groupManager = new ReplicaGroupManager(
				DefaultFlexibleConfiguration.fromConfigurationDirectory(node(4), Paths.get("config/map-optimized")));
		LocationOptimizationManager manager = manager(groupManager);
		LocatedNodeIdentifier self = groupManager.getCurrentView().getNode(node(4));
		List<OptimizationAction> actions = List.of(new AddTransitionNodeAction(self), new EnsureCoordinatorAction(node(1)));
		manager.nextOptimizationConfirmationPhase(10, plan(groupManager, manager, actions), 0);
		manager.onIteration(10);
		assertTrue(groupManager.getCurrentView().isTransitioning(self));

		((TransitionNodePhase) manager.getPhase()).onReplicaTransitioned(50);
		for (int replica = 0; replica < 3; replica++)
			manager.handleMessage(52, new TransitionConfirmationMessage(node(replica), 0, new DefaultTransitionResult(self)));
		assertTrue(manager.getPhase() instanceof GroupOptimizationActionPhase
				&& !(manager.getPhase() instanceof TransitionNodePhase), manager.getPhase().toString());
	}

	LocationOptimizationManager manager(ReplicaGroupManager groupManager) {
		NodeIdentifier self = groupManager.getNodeIdentifier();
		return new LocationOptimizationManager(groupManager, 0, 0,
				new DefaultLocationOptimizer(self, groupManager,
						new DefaultGroupOptimizer(self, groupManager, (view, instance) -> groupManager.establish(view)),
						new SimulatedProvisioningOptimizer(self, groupManager)),
				configuration.getLocationOptimizationConfiguration(), new OptimizationSender() {
					public void send(OptimizationMessage message) {}
					public void sendWarmup() {}
					public void updateConnections() {}
				});
	}

	List<OptimizationAction> coordinators() {
		return List.of(new EnsureCoordinatorAction(node(1)), new EnsureCoordinatorAction(node(2)));
	}

	DefaultOptimizationPlan plan(ReplicaGroupManager groupManager, LocationOptimizationManager manager,
			List<OptimizationAction> actions) {
		return new DefaultOptimizationPlan(groupManager.getNodeIdentifier(), actions,
				new SystemLatencies(0, new NodeRequestCounts(), List.of()), List.of(),
				(LocationOptimizationState) manager.getState(), groupManager.getCurrentView());
	}

	/** The results of replicas 1 to 3, first for action 0, then for action 1. */
	List<OptimizationMessage> results(ReplicaGroupManager groupManager, int iteration, List<OptimizationAction> actions) {
		List<OptimizationMessage> results = new ArrayList<>();
		for (int index = 0; index < actions.size(); index++)
			for (int replica = 1; replica <= 3; replica++)
				results.add(new GroupModificationResultMessage(node(replica), iteration,
						new GroupOptimizationResult(actions.get(index), index, groupManager.getCurrentView())));
		return results;
	}
}
