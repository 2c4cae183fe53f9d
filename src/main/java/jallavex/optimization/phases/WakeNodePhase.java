package jallavex.optimization.phases;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.ProvisioningActionExecutor;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.ProvisioningOptimizer;
import jallavex.optimization.action.provisioning.WakeNodeAction;
import jallavex.optimization.message.OptimizationMessage;

import java.util.List;

/**
 * Provisioning phase for waking a node, which runs the action on a separate thread instead of in
 * the calling thread. The active-view check, the result broadcast through onActionExecuted and the
 * message handling stay as in ProvisioningOptimizationActionPhase.
 */
public class WakeNodePhase extends ProvisioningOptimizationActionPhase {

	public WakeNodePhase(ReplicaGroupManager groupManager, OptimizationManager manager, ProvisioningOptimizer optimizer,
			OptimizationConfiguration configuration, int optimizationIteration, OptimizationSender sender,
			List<OptimizationMessage> pendingMessages, int startConsensusInstance, int maximumDuration, LocationOptimizationPlan optimizationPlan, int actionIndex,
			WakeNodeAction action, boolean automaticExecution) {
		super(groupManager, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages, startConsensusInstance, maximumDuration, optimizationPlan, actionIndex, action, automaticExecution);
	}

	@Override
	public void executeOptimizationAction(int consensusInstance) {
		// Only replicas in the active view start the executor; the others just wait for result
		// messages.
		if (groupManager.getCurrentView().isActive(self)) {
			logger.debug("Executing {} ({}) in consensus instance {} on {} (View: {}).", action, actionIndex, consensusInstance, self, groupManager.getCurrentView().getActiveView());
			// The thread is started and not joined, so this method returns at once. The executor
			// gets this phase as its callback, so any later onActionExecuted call comes from that
			// thread.
			new Thread(new ProvisioningActionExecutor(consensusInstance, optimizationIteration, actionIndex, action, optimizer, this)).start();
		}
	}

}
