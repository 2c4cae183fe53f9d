/*
 * Executor that binds the provisioning action, optimizer and callback types to the generic aspect
 * executor. It adds no behavior and passes each constructor argument through unchanged. Running it
 * calls the provisioning action's execute with the stored iteration, index and consensus instance.
 */
package jallavex.optimization.action;

import jallavex.optimization.action.provisioning.ProvisioningOptimizationAction;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationActionCallback;
import jallavex.optimization.action.provisioning.ProvisioningOptimizer;

public class ProvisioningActionExecutor 
	extends AbstractAspectOptimizationActionExecutor<ProvisioningOptimizationAction, ProvisioningOptimizer, ProvisioningOptimizationActionCallback> {

	public ProvisioningActionExecutor(int consensusInstance, int optimizationIteration, int actionIndex,
			ProvisioningOptimizationAction action, ProvisioningOptimizer optimizer,
			ProvisioningOptimizationActionCallback callback) {
		super(consensusInstance, optimizationIteration, actionIndex, action, optimizer, callback);
	}

}
