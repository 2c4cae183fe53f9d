/*
 * Interface that provisioning actions call back into, with one execute overload per action type
 * and access to the backend.
 */
package jallavex.optimization.action.provisioning;

import jallavex.optimization.action.AspectOptimizer;

import provisioning.backend.ProvisioningBackend;

public interface ProvisioningOptimizer extends AspectOptimizer
{
    ProvisioningOptimizationResult execute(WakeNodeAction action);
    ProvisioningOptimizationResult execute(AttachNodeAction action);
    ProvisioningBackend getBackend();
}
