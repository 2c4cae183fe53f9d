/*
 * Collects location optimization plans from the replicas until a majority quorum of equal plans
 * forms, then acts on the agreed plan. The constructor starts a CalculatePlanTask that computes
 * this replica's own plan. Incoming optimization messages go through handleMessage, which drops
 * them unless this phase is active and current. Plans from nodes outside the active view are also
 * dropped; the rest are added to the quorum. Once the quorum forms, the phase starts a
 * confirmation phase for the first action, or resets the optimization loop when the agreed plan
 * has no actions. If the last iteration comes without agreement, the collected plans are logged
 * for comparison on a separate thread.
 */
package jallavex.optimization.phases;

import jallavex.common.EqualValueSynchronization;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.management.DefaultLocationManager;
import jallavex.location.management.exploration.ExplorationDecision;
import jallavex.location.management.exploration.ExplorationPlacements;
import jallavex.location.placements.ranking.CoordinatedPlacementRanking;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.message.LocationPlanningMessage;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.tasks.CalculatePlanTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class LocationPlanningPhase
		extends AbstractOptimizationPhase<LocationOptimizationManager, GroupOptimizer, LocationOptimizationConfiguration> {

	/**
	 * Holds one plan per sending node and reports the value that reaches the majority quorum;
	 * getResult is read only after addValue has signalled success.
	 */
	protected final EqualValueSynchronization<LocationOptimizationPlan> optimizationPlanQuorum;
	protected final DefaultLocationManager locationManager;
	protected final List<ReplicaLatencies> replicaLatencies;

	public LocationPlanningPhase(ReplicaGroupManager groupManager, LocationOptimizationManager manager,
			GroupOptimizer optimizer, LocationOptimizationConfiguration configuration, int optimizationIteration,
			OptimizationSender sender, List<OptimizationMessage> pendingMessages, int startConsensusInstance,
			DefaultLocationManager locationManager,
			List<ReplicaLatencies> replicaLatencies) {
		// The phase lasts for the configured decision interval length, counted in consensus
		// instances from startConsensusInstance.
		super(groupManager, false, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
				startConsensusInstance, configuration.getDecisionIntervalLength());
		// The quorum size is read from the view current at construction and stays fixed, even if
		// the view changes while the phase runs.
		this.optimizationPlanQuorum = new EqualValueSynchronization<>(self, groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
		this.replicaLatencies = replicaLatencies;
		this.locationManager = locationManager;

		// Runs last in the constructor, because the task needs locationManager and
		// replicaLatencies, which are assigned just above.
		distributeOwnPlan();
	}

	protected void distributeOwnPlan() {
		// The task is started and not awaited, so the constructor returns before the plan exists.
		new CalculatePlanTask(self, groupManager, optimizationIteration, sender,
				locationManager, replicaLatencies).start();
	}

	// Logs the received plans and compares their first decisions with each other.
	class DebugThread implements Runnable {

		protected List<LocationOptimizationPlan> plans;

		public DebugThread(List<LocationOptimizationPlan> plans) {
			this.plans = plans;
		}

		@Override
		public void run() {
			for (LocationOptimizationPlan plan : plans) {
				logger.warn("Plan ({}): {}", plan.hashCode(), plan.getAuthor().getName());
				for (ExplorationDecision decision : plan.getState().getExplorationState().getHistory().getDecisions().values()) {
					logger.warn("Decision ({}, placements: {}, rankings: {}): {}", decision.getStep(), decision.getPlacements().hashCode(),
							decision.getRanking().hashCode(), decision.getPlacements().toString());
				}

				// Every plan is compared with every plan, itself included, so three plans give
				// nine ranking lines for each outer plan.
				for (LocationOptimizationPlan other : plans) {
					// get(0) looks up the decision stored under key 0 in the LinkedHashMap, not
					// the first entry in insertion order.
					CoordinatedPlacementRanking some = plan.getState().getExplorationState().getHistory().getDecisions().get(0).getRanking();
					CoordinatedPlacementRanking another = other.getState().getExplorationState().getHistory().getDecisions().get(0).getRanking();
					logger.error("ranking ({}, {}) equals ({}, {}): {}", plan.getAuthor().getName(), some.hashCode(),
							other.getAuthor().getName(), another.hashCode(), some.equals(another));
				}

				// Compares the whole decision maps, so unequal entries at any step make the result
				// false.
				for (LocationOptimizationPlan other : plans) {
					LinkedHashMap<Integer, ExplorationDecision> some = plan.getState().getExplorationState()
							.getHistory().getDecisions();
					LinkedHashMap<Integer, ExplorationDecision> another = other.getState().getExplorationState()
							.getHistory().getDecisions();
					logger.error("decisions ({}, {}) equals ({}, {}): {}", plan.getAuthor().getName(), some.hashCode(),
							other.getAuthor().getName(), another.hashCode(), some.equals(another));
				}

				for (LocationOptimizationPlan other : plans) {
					ExplorationPlacements some = plan.getState().getExplorationState().getHistory().getDecisions().get(0).getPlacements();
					ExplorationPlacements another = other.getState().getExplorationState().getHistory().getDecisions().get(0).getPlacements();
					logger.error("placements ({}, {}) equals ({}, {}): {}", plan.getAuthor().getName(), some.hashCode(),
							other.getAuthor().getName(), another.hashCode(), some.equals(another));
				}
			}
		}
	}

	@Override
	protected void onLastIteration(int consensusInstance) {
		logger.warn("{} could not agree on a minimal optimization plan quorum value from the {} values received from {} nodes until consensus instance {}.",
				logIdentity(consensusInstance),
				optimizationPlanQuorum.getValueCount(), optimizationPlanQuorum.getNodeCount(), consensusInstance);

		// The ArrayList copy gives the debug thread its own list, so the quorum's collection is
		// not iterated while it may still receive values, and the logging does not hold up the
		// calling thread.
		new Thread(new DebugThread(new ArrayList<>(optimizationPlanQuorum.getValues()))).start();

		super.onLastIteration(consensusInstance);
	}

	@Override
	public void handleMessage(int consensusInstance, OptimizationMessage message) {
		checkMessage(consensusInstance, message);
		// After the base checks, messages are ignored once this phase is inactive or the manager
		// has moved on to another phase.
		if (!this.active.get() || manager.getPhase() != this) {
			return;
		}
		switch (message.getType()) {
			case LocationPlanningMessage:
				handleMessage(consensusInstance, (LocationPlanningMessage) message);
				break;
			default:
				super.handleMessage(consensusInstance, message);
				break;
		}
	}

	void handleMessage(int consensusInstance, LocationPlanningMessage message) {
		// A plan from a node outside the active view is neither counted nor stored, so it cannot
		// help form the quorum.
		if (!groupManager.getCurrentView().isActive(message.getNode())) {
			logger.warn("{} received location planning message from {}, who is not in active view: {}! Ignoring message.",
					logIdentity(consensusInstance), message.getNode(), Arrays.toString(groupManager.getCurrentView().getActiveNodes().toArray()));
			return;
		}

		// addValue returns true for the plan that completes the quorum, and only then does the
		// transition happen.
		if (optimizationPlanQuorum.addValue(message.getNode(), message.getOptimizationPlan())) {
			logger.info("{} was able to form a maximal optimization plan quorum from the {} values received from {} nodes until consensus instance {}.",
					logIdentity(consensusInstance), optimizationPlanQuorum.getValueCount(), optimizationPlanQuorum.getNodeCount(), consensusInstance);
			transitionToNextPhase(consensusInstance);
		}
	}

	@Override
	protected void transitionToNextPhase(int consensusInstance) {
		LocationOptimizationPlan plan = optimizationPlanQuorum.getResult();
		// With, say, two actions in the agreed plan, the confirmation phase starts at action index
		// 0; with none, the loop resets and nothing is executed.
		if (plan.getActions().size() > 0) {
			transitionToNextConfirmationPhase(consensusInstance, plan, 0);
		} else {
			resetOptimizationLoop(consensusInstance);
		}
	}

}
