/*
 * Describes a request to attach a given node. doExecute hands the action back to the optimizer,
 * which selects the attach overload of execute.
 */
package jallavex.optimization.action.provisioning;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class AttachNodeAction extends ProvisioningOptimizationAction
{
    private static final long serialVersionUID = -328018908523852124L;
    
    protected final NodeIdentifier nodeToAttach;
    
    public AttachNodeAction(NodeIdentifier nodeToAttach)
    {
        super(OptimizationActionType.WAKE_NODE);
        this.nodeToAttach = nodeToAttach;
    }
    
    public NodeIdentifier getNodeToAttach()
    {
        return nodeToAttach;
    }
    
    @Override
    public ProvisioningOptimizationResult doExecute(ProvisioningOptimizer optimizer)
    {
        return optimizer.execute(this);
    }
    
    @Override
    public int hashCode()
    {
        // The 17/37 hash uses type, maximum duration and node, the same fields equals compares, so
        // equal actions hash alike.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + nodeToAttach.hashCode();
        return result;
    }    
    
    @Override
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        if(!(o instanceof AttachNodeAction))
            return false;
        AttachNodeAction other = (AttachNodeAction)o;
        // Only type, maximum duration and node are compared; the other inherited state takes no
        // part in equality.
        return type == other.type && maximumDuration == other.maximumDuration &&
            nodeToAttach.equals(other.nodeToAttach);
    }
    
    @Override
    public String toString()
    {
        return String.format("%s (%d): Attach:%s", getClass().getSimpleName(), maximumDuration,
            nodeToAttach.getName());
    }
}
