/*
 * Base class for provisioning actions that ties them to the ProvisioningOptimizer aspect, its
 * result type and its callback. Subclasses only choose which optimizer method runs.
 */
package jallavex.optimization.action.provisioning;

import jallavex.optimization.action.AbstractAspectOptimizationAction;
import jallavex.optimization.action.OptimizationActionType;

public abstract class ProvisioningOptimizationAction
    extends AbstractAspectOptimizationAction<ProvisioningOptimizer,
        ProvisioningOptimizationResult, ProvisioningOptimizationActionCallback>
{
    private static final long serialVersionUID = -7080686520647472250L;

    public ProvisioningOptimizationAction(OptimizationActionType type, int maximumDuration)
    {
        super(type, maximumDuration);
    }

    public ProvisioningOptimizationAction(OptimizationActionType type)
    {
        super(type);
    }
    
    @Override
    public abstract ProvisioningOptimizationResult doExecute(ProvisioningOptimizer aspect);
    
    @Override
    public void execute(int optimizationInterval, int actionIndex, int consensusInstance,
        ProvisioningOptimizer optimizer, ProvisioningOptimizationActionCallback callback)
    {
        // The inherited three-argument execute runs before doExecute, because the optimizer reads
        // the action's interval and index.
        execute(optimizationInterval, actionIndex, consensusInstance);
        logger.debug("Executing {}.", this);
        // The result is stored on the action before the callback fires, so the callback can read
        // it.
        result = doExecute(optimizer);
        callback.onActionExecuted(this, consensusInstance);
    }
}
