/*
 * Result of one provisioning action, pairing the action and its index with the backend's
 * ProvisionResult.
 */
package jallavex.optimization.action.provisioning;

import jallavex.optimization.action.AbstractAspectOptimizationResult;
import jallavex.optimization.action.OptimizationAction;

import provisioning.tasks.ProvisionResult;

public class ProvisioningOptimizationResult extends AbstractAspectOptimizationResult<ProvisionResult>
{
    private static final long serialVersionUID = 2779974720015272251L;
    
    public ProvisioningOptimizationResult(OptimizationAction modification, int actionIndex,
        ProvisionResult result)
    {
        super(modification, actionIndex, result);
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        if(!(o instanceof ProvisioningOptimizationResult))
            return false;
        ProvisioningOptimizationResult other = (ProvisioningOptimizationResult)o;
        // Results are equal only when the action, the index and the backend result all match;
        // hashCode comes from the parent.
        return modification.equals(other.modification) && actionIndex == other.actionIndex &&
            result.equals(other.result);
    }
}
