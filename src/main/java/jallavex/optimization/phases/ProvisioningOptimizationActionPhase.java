/*
 * Runs one provisioning action taken from an agreed location plan and collects confirmations of
 * its result. Only replicas in the current active view execute the action. When the action reports
 * that it has executed, this replica records the confirmation and, if active, sends the result to
 * the others in a ProvisioningResultMessage. Result messages that pass the base verification are
 * added as confirmations with the sending node and result, and the base class decides what those
 * confirmations lead to.
 */
package jallavex.optimization.phases;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationAction;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationActionCallback;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationResult;
import jallavex.optimization.action.provisioning.ProvisioningOptimizer;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.message.ProvisioningResultMessage;

import java.util.List;

public class ProvisioningOptimizationActionPhase extends AbstractOptimizationActionConfirmationPhase<OptimizationManager, ProvisioningOptimizer, OptimizationConfiguration, ProvisioningOptimizationAction, ProvisioningOptimizationResult> implements ProvisioningOptimizationActionCallback {

	public ProvisioningOptimizationActionPhase(ReplicaGroupManager groupManager, OptimizationManager manager,
			ProvisioningOptimizer optimizer, OptimizationConfiguration configuration, int optimizationIteration,
			OptimizationSender sender, List<OptimizationMessage> pendingMessages, int startConsensusInstance,
			int maximumDuration, LocationOptimizationPlan optimizationPlan, int actionIndex,
			ProvisioningOptimizationAction action, boolean automaticExecution) {
		super(groupManager, false, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
				startConsensusInstance, maximumDuration, optimizationPlan, actionIndex, action, automaticExecution);
	}

	@Override
	public void executeOptimizationAction(int consensusInstance) {
		// Replicas outside the active view skip execution, but they still receive and count the
		// results that other replicas send.
		if (groupManager.getCurrentView().isActive(self)) {
			logger.debug("Executing {} ({}) in consensus instance {} on {} (View: {}).", action, actionIndex, consensusInstance, self, groupManager.getCurrentView().getActiveView());
			action.execute(optimizationIteration, actionIndex, consensusInstance, optimizer, this);
		}
	}

	@Override
	public void onActionExecuted(ProvisioningOptimizationAction action, int consensusInstance) {
		// The callback must refer to this phase's action, as judged by equals; any other action
		// throws IllegalStateException.
		if (!this.action.equals(action))
			throw new IllegalStateException("Reported unknown action execution!");

		// The execution is confirmed on every replica that gets the callback; only sending the
		// result depends on being active.
		this.action.confirmExecution(consensusInstance);
		if (groupManager.getCurrentView().isActive(self))
			sender.send(new ProvisioningResultMessage(self, optimizationIteration, action.getResult()));
	}

	@Override
	public void handleMessage(int consensusInstance, OptimizationMessage message) {
		checkMessage(consensusInstance, message);
		// Messages are dropped once the phase is inactive or no longer the manager's current
		// phase.
		if (!this.active.get() || manager.getPhase() != this) {
			return;
		}
		switch (message.getType()) {
			case ProvisioningResultMessage:
				handleMessage(consensusInstance, (ProvisioningResultMessage) message);
				break;
			default:
				super.handleMessage(consensusInstance, message);
				break;
		}
	}

	public void handleMessage(int consensusInstance, ProvisioningResultMessage message) {
		// A message that fails the base verification is dropped without adding a confirmation.
		if (!verifyActionResultMessage(consensusInstance, message))
			return;

		addConfirmation(consensusInstance, message.getNode(), message.getResult());
	}

}
