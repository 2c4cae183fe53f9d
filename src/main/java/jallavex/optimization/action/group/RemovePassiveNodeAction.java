/*
 * Group action that asks a GroupOptimizer to remove one passive node, named by a
 * LocatedNodeIdentifier. doExecute passes the action to the RemovePassiveNodeAction overload.
 * Equality, hashing and toString all include the type, the maximum duration and the node.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class RemovePassiveNodeAction extends GroupOptimizationAction {

    private static final long serialVersionUID = -1685651536053665188L;

    protected final LocatedNodeIdentifier passiveRemove;

    public RemovePassiveNodeAction(final LocatedNodeIdentifier passiveRemove) {
        super(OptimizationActionType.REMOVE_PASSIVE_NODE);
        this.passiveRemove = passiveRemove;
    }

    /**
     * Carries an explicit maximum duration. The other constructor lets the base class choose it.
     */
    public RemovePassiveNodeAction(final int maximumDuration,
                                  final LocatedNodeIdentifier passiveRemove) {
        super(OptimizationActionType.REMOVE_PASSIVE_NODE, maximumDuration);
        this.passiveRemove = passiveRemove;
    }

    public LocatedNodeIdentifier getPassiveRemove() {
        return passiveRemove;
    }

    @Override
    public GroupOptimizationResult doExecute(final GroupOptimizer aspect) {
        return aspect.execute(this);
    }

    @Override
    public int hashCode() {
        // Same 17/37 scheme as the other group actions. For example, ordinal 0 and duration 10
        // give 17*37*37+10 = 23283 before the node hash is mixed in.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + passiveRemove.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Optimization.
        if (o == this) {
            return true;
        }
        // Compatibility.
        else if (!(o instanceof RemovePassiveNodeAction)) {
            return false;
        }
        final RemovePassiveNodeAction other = (RemovePassiveNodeAction)o;
        // The instanceof test rejects other action classes even when their type, duration and node
        // match. A null passiveRemove throws here.
        return type == other.type &&
               maximumDuration == other.maximumDuration &&
               passiveRemove.equals(other.passiveRemove);
    }

    @Override
    public String toString() {
        // %d takes the node's getIdentifier value; duration 10 and node 7 print
        // "RemovePassiveNodeAction (10): Passive::Remove:7".
        return String.format(
                "%s (%d): Passive::Remove:%d",
                getClass().getSimpleName(), maximumDuration,
                passiveRemove.getIdentifier());
    }

}
