/*
 * Drives a location optimization as a chain of phases: after the offset phase it monitors
 * latencies, distributes the measured results and then plans new locations with a
 * DefaultLocationManager, each phase receiving the previous one's result. Execution of the plan's
 * actions is started from outside through nextOptimizationConfirmationPhase or
 * attachOptimizationActionPhase, which ask the action at the given index to build its confirmation
 * phase, while createActionConfirmationPhase picks the phase class for each action type. Every new
 * phase receives the out-of-context messages stored for the current optimization iteration, and
 * the location manager's state can be read or replaced.
 */
package jallavex.optimization;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.management.DefaultLocationManager;
import jallavex.location.storage.DefaultLocationStorage;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.action.group.AddTransitionNodeAction;
import jallavex.optimization.action.group.EnsureCoordinatorAction;
import jallavex.optimization.action.group.GroupOptimizationAction;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.location.LocationOptimizer;
import jallavex.optimization.action.provisioning.AttachNodeAction;
import jallavex.optimization.action.provisioning.WakeNodeAction;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.phases.AttachNodePhase;
import jallavex.optimization.phases.GroupOptimizationActionPhase;
import jallavex.optimization.phases.LatencyDistributionPhase;
import jallavex.optimization.phases.LatencyMonitoringPhase;
import jallavex.optimization.phases.LocationPlanningPhase;
import jallavex.optimization.phases.OffsetPhase;
import jallavex.optimization.phases.OptimizationActionConfirmationPhase;
import jallavex.optimization.phases.StandbyPhase;
import jallavex.optimization.phases.TransitionNodePhase;
import jallavex.optimization.phases.WakeNodePhase;
import jallavex.optimization.state.LocationOptimizationState;
import jallavex.optimization.state.OptimizationState;

import java.io.IOException;

public class LocationOptimizationManager
		extends AbstractOptimizationManager<LocationOptimizer, LocationOptimizationConfiguration> {

	/**
	 * Holds the location state used by the planning phase, replaced by installState or by an
	 * attached plan.
	 */
	protected final DefaultLocationManager locationManager;

	public LocationOptimizationManager(ReplicaGroupManager groupManager, int optimizationIteration,
			int startConsensusInstance, LocationOptimizer optimizer, LocationOptimizationConfiguration configuration) {
		this(groupManager, optimizationIteration, startConsensusInstance, optimizer, configuration,
				new DefaultOptimizationSender(groupManager));
	}

	public LocationOptimizationManager(ReplicaGroupManager groupManager, int optimizationIteration,
			int startConsensusInstance, LocationOptimizer optimizer, LocationOptimizationConfiguration configuration,
			OptimizationSender sender) {
		super(groupManager, optimizationIteration, startConsensusInstance, optimizer, configuration, sender);

		// Built after the base constructor so self and the configuration are set; the passive node
		// count is read once from the view current at construction.
		this.locationManager = new DefaultLocationManager(self, configuration, new DefaultLocationStorage(
				groupManager.getConfiguration().getLocatedHostsConfiguration().getLocations(),
				groupManager.getConfiguration().getLocatedHostsConfiguration().getLocatedReplicas()),
				groupManager.getCurrentView().getPassiveNodeCount());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof LocationOptimizationManager)) {
			return false;
		} else {
			LocationOptimizationManager other = (LocationOptimizationManager) o;
			// Two managers are equal only when they hold the same NodeIdentifier instance, so
			// equal managers also share the base hashCode taken from self.
			return other.self == self;
		}
	}

	@Override
	public void nextPhase(int consensusInstance) {
		// A phase that is none of these four, such as a confirmation or standby phase, is left in
		// place without logging.
		if (phase instanceof OffsetPhase) {
			phase = new LatencyMonitoringPhase(groupManager, this, optimizer, configuration, optimizationIteration,
					sender, outOfContextMessages.getMessagesFor(optimizationIteration), consensusInstance);
		} else if (phase instanceof LatencyMonitoringPhase) {
			phase = new LatencyDistributionPhase(groupManager, this, optimizer, configuration, optimizationIteration,
					sender, outOfContextMessages.getMessagesFor(optimizationIteration), consensusInstance,
					((LatencyMonitoringPhase) phase).getResult());
		} else if (phase instanceof LatencyDistributionPhase) {
			phase = new LocationPlanningPhase(groupManager, this, optimizer, configuration, optimizationIteration,
					sender, outOfContextMessages.getMessagesFor(optimizationIteration), consensusInstance,
					locationManager, ((LatencyDistributionPhase) phase).getResult());
		} else if (phase instanceof LocationPlanningPhase) {
			// We simply do nothing, user must start the execution of an optimization action phase
			logger.warn("Optimization execution phases are triggered on their own!");
		}
	}

	@Override
	public void nextOptimizationConfirmationPhase(int consensusInstance, OptimizationPlan optimizationPlan,
			int actionIndex) {
		// The action at actionIndex builds its own phase; false marks it as not automatic, unlike
		// attachOptimizationActionPhase. An index outside the action list throws
		// IndexOutOfBoundsException from List.get.
		phase = optimizationPlan.getActions().get(actionIndex).createConfirmationPhase(this,
				consensusInstance, optimizationPlan, actionIndex, false);
	}

	@Override
	public void attachOptimizationActionPhase(int optimizationIteration, int consensusInstance,
			OptimizationPlan optimizationPlan, int actionIndex) {
		// The type check comes before any state change, so a rejected plan leaves iteration,
		// location state and phase untouched.
		if (!(optimizationPlan instanceof LocationOptimizationPlan)) {
			throw new IllegalArgumentException("Can only handle location optimization plans!");
		}
		LocationOptimizationPlan plan = (LocationOptimizationPlan) optimizationPlan;

		// Adopting the caller's iteration lets handleMessage accept messages of that iteration
		// instead of storing them as out of context.
		this.optimizationIteration = optimizationIteration;

		// Update location information state
		locationManager.installState(plan.getState());

		// Setup action
		logger.error("PHASE BEFORE: {}", getPhase());
		this.phase = optimizationPlan.getActions().get(actionIndex).createConfirmationPhase(this,
				consensusInstance, plan, actionIndex, true);
		logger.error("PHASE AFTER: {}", getPhase());
	}

	/**
	 * Standby uses -1 for both the iteration and the start consensus instance, but still receives
	 * the messages stored for the current iteration; the optimizer's backend is passed on.
	 */
	@Override
	public void setStandby() {
		// Switch to the standby phase
		phase = new StandbyPhase(groupManager, this, optimizer, configuration, -1, sender,
				outOfContextMessages.getMessagesFor(optimizationIteration), -1, optimizer.getBackend());
	}

	@Override
	public OptimizationActionConfirmationPhase createActionConfirmationPhase(int consensusInstance,
			OptimizationPlan optimizationPlan, int actionIndex, int maximumDuration, boolean automaticExecution) {
		// The action is fetched before the plan check, so a bad index throws before the type error
		// does.
		OptimizationAction action = optimizationPlan.getActions().get(actionIndex);

		if (!(optimizationPlan instanceof LocationOptimizationPlan)) {
			throw new IllegalArgumentException(String.format(
					"Optimization plan %s is not an location optimization plan.", optimizationPlan.toString()));
		}
		LocationOptimizationPlan plan = (LocationOptimizationPlan) optimizationPlan;

		// Setup confirmation phase according to action
		if (action instanceof AddTransitionNodeAction) {
			// AddTransitionNodeAction is tested before GroupOptimizationAction so it always gets a
			// TransitionNodePhase, even if it also matches the broader type.
			return new TransitionNodePhase(groupManager, this, optimizer, configuration, optimizationIteration, sender,
					outOfContextMessages.getMessagesFor(optimizationIteration), consensusInstance, maximumDuration, plan,
					actionIndex, (AddTransitionNodeAction) action, automaticExecution);
		} else if (action instanceof GroupOptimizationAction) {
			int delayPhase = 0;
			if (action instanceof EnsureCoordinatorAction) {
				NodeIdentifier coordinator = ((EnsureCoordinatorAction) action).getCoordinator();
				// When the coordinator to ensure has identifier -1 and is the node just added by
				// the current TransitionNodePhase, the group phase starts 20 instances later:
				// called at instance 100 it starts at 120, otherwise at 100.
				if (coordinator.getIdentifier() == -1 && phase instanceof TransitionNodePhase
						&& coordinator.equals(
								((AddTransitionNodeAction) ((TransitionNodePhase) phase).getAction()).getTransitionAdd())) {
					delayPhase = 20;
				}
			}

			return new GroupOptimizationActionPhase(groupManager, this, optimizer, configuration, optimizationIteration,
					sender, outOfContextMessages.getMessagesFor(optimizationIteration),
					consensusInstance + delayPhase, maximumDuration, plan, actionIndex, (GroupOptimizationAction) action,
					automaticExecution);
		} else if (action instanceof AttachNodeAction) {
			return new AttachNodePhase(groupManager, this, optimizer, configuration, optimizationIteration, sender,
					outOfContextMessages.getMessagesFor(optimizationIteration), consensusInstance, maximumDuration, plan,
					actionIndex, (AttachNodeAction) action, automaticExecution);
		} else if (action instanceof WakeNodeAction) {
			return new WakeNodePhase(groupManager, this, optimizer, configuration, optimizationIteration, sender,
					outOfContextMessages.getMessagesFor(optimizationIteration), consensusInstance, maximumDuration, plan,
					actionIndex, (WakeNodeAction) action, automaticExecution);

		} else {
			// Actions of other types get no phase; the caller receives this exception instead.
			throw new IllegalArgumentException(
					String.format("Cannot create confirmation phase for action %s.", action.toString()));
		}
	}

	@Override
	public void addOutOfContextMessage(OptimizationMessage message) {
		// Parks messages of other iterations; they are handed to the next phase built for that
		// iteration.
		outOfContextMessages.addOutOfContextMessage(message);
	}

	@Override
	public void close() throws IOException {
		// Nothing is released here; the sender and location manager stay as they are.
		logger.warn("Closes! anything to do?");
	}

	@Override
	public OptimizationState getState() {
		return locationManager.getState();
	}

	@Override
	public void installState(OptimizationState state) {
		// Only LocationOptimizationState fits the location manager; any other state, including
		// null, is rejected before anything changes.
		if (!(state instanceof LocationOptimizationState)) {
			throw new IllegalArgumentException("Only accept LocationOptimizationState");
		}
		locationManager.installState((LocationOptimizationState) state);
	}

}
