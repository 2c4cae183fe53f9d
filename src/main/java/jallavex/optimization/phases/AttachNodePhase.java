/*
 * Executes an AttachNodeAction only on nodes that belong to the active view. It runs the action on
 * a new thread through ProvisioningActionExecutor, which is also given this phase. The rest of the
 * phase lifecycle comes from ProvisioningOptimizationActionPhase and its superclasses.
 */
package jallavex.optimization.phases;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.ProvisioningActionExecutor;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.AttachNodeAction;
import jallavex.optimization.action.provisioning.ProvisioningOptimizer;
import jallavex.optimization.message.OptimizationMessage;

import java.util.List;

public class AttachNodePhase extends ProvisioningOptimizationActionPhase {

    public AttachNodePhase(ReplicaGroupManager groupManager, LocationOptimizationManager manager, ProvisioningOptimizer optimizer,
            LocationOptimizationConfiguration configuration, int optimizationIteration, OptimizationSender sender,
            List<OptimizationMessage> pendingMessages, int startConsensusInstance, int maximumDuration, LocationOptimizationPlan optimizationPlan,
            int actionIndex, AttachNodeAction action, boolean automaticExecution) {
        super(groupManager, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages, startConsensusInstance, maximumDuration,
                optimizationPlan, actionIndex, action, automaticExecution);
    }

    /**
     * When automaticExecution is set, the AbstractOptimizationActionPhase constructor calls this
     * override. The executor then receives this phase before its construction has finished.
     */
    @Override
    public void executeOptimizationAction(int consensusInstance) {
        // A node outside the active view skips execution entirely and logs nothing. Otherwise the
        // started thread lets this call return without waiting for the action to complete.
        if (groupManager.getCurrentView().isActive(this.self)) {
            logger.debug("Executing {} ({}) in consensus instance {} on {} (View: {}).", action, actionIndex, consensusInstance, self,
                    groupManager.getCurrentView().getActiveView());
            // Runs the action in its own thread
            new Thread(new ProvisioningActionExecutor(consensusInstance, optimizationIteration, actionIndex, action, optimizer, this)).start();
        }
    }
}
