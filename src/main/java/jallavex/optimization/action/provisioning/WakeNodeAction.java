/*
 * Request to wake a node under a given location plan. doExecute hands the action to the
 * optimizer's wake method, which opens the activation that a later attach action reuses.
 */
package jallavex.optimization.action.provisioning;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;
import jallavex.optimization.action.location.LocationOptimizationPlan;

public class WakeNodeAction extends ProvisioningOptimizationAction
{
    private static final long serialVersionUID = -328018908523852124L;
    
    protected final NodeIdentifier nodeToWakeUp;
    /**
     * The optimizer reads this plan directly from the field and sends it to the backend with the
     * wake request.
     */
    protected final LocationOptimizationPlan optimizationPlan;
    
    public WakeNodeAction(NodeIdentifier nodeToWakeUp, LocationOptimizationPlan optimizationPlan)
    {
        super(OptimizationActionType.WAKE_NODE);
        this.nodeToWakeUp = nodeToWakeUp;
        this.optimizationPlan = optimizationPlan;
    }
    
    public NodeIdentifier getNodeToWakeUp()
    {
        return nodeToWakeUp;
    }
    
    @Override
    public ProvisioningOptimizationResult doExecute(ProvisioningOptimizer optimizer)
    {
        return optimizer.execute(this);
    }
    
    @Override
    public int hashCode()
    {
        // The hash uses type, maximum duration and node, matching equals; the plan takes part in
        // neither.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + nodeToWakeUp.hashCode();
        return result;
    }    
    
    @Override
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        if(!(o instanceof WakeNodeAction))
            return false;
        WakeNodeAction other = (WakeNodeAction)o;
        // Two wakes for the same node with different plans compare equal.
        return type == other.type && maximumDuration == other.maximumDuration &&
            nodeToWakeUp.equals(other.nodeToWakeUp);
    }
    
    @Override
    public String toString()
    {
        return String.format("%s (%d): WakeUp:%s", getClass().getSimpleName(), maximumDuration,
            nodeToWakeUp.getName());
    }
}
