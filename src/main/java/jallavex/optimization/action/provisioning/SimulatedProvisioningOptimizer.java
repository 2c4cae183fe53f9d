/*
 * Provisioning optimizer that opens no backend connection. Each action is logged and answered with
 * an empty result, and getBackend returns null.
 */
package jallavex.optimization.action.provisioning;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.AbstractOptimizer;

import provisioning.backend.ProvisioningBackend;
import provisioning.tasks.WakeNodeResult;

public class SimulatedProvisioningOptimizer extends AbstractOptimizer implements ProvisioningOptimizer
{
    public SimulatedProvisioningOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager)
    {
        super(self, groupManager);
    }
    
    @Override
    public ProvisioningOptimizationResult execute(WakeNodeAction action)
    {
        logger.warn("Simulated provisioning optimizer does not support wake node action {}.", action);
        // The action gets an empty result rather than an exception, so the action's callback still
        // fires.
        return new ProvisioningOptimizationResult(action, action.getActionIndex(), new WakeNodeResult());
    }
    
    @Override
    public ProvisioningOptimizationResult execute(AttachNodeAction action)
    {
        logger.warn("Simulated provisioning optimizer does not support attach node action {}.", action);
        return new ProvisioningOptimizationResult(action, action.getActionIndex(), new WakeNodeResult());
    }
    
    @Override
    public ProvisioningBackend getBackend()
    {
        logger.warn("Simulated provisioning optimizer does not support get backend, so returning null.");
        // Callers get null here and must check for it before use.
        return null;
    }
}
