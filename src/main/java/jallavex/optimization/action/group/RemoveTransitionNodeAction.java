/*
 * Group action that asks a GroupOptimizer to remove a transition node, named by a
 * LocatedNodeIdentifier; doExecute dispatches to the RemoveTransitionNodeAction overload. Both
 * constructors pass OptimizationActionType.REMOVE_ACTIVE_NODE, so code that branches only on the
 * type sees it as an active-node removal. Only the class tells the two apart.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class RemoveTransitionNodeAction extends GroupOptimizationAction {

    private static final long serialVersionUID = 6149033883574469951L;

    protected final LocatedNodeIdentifier transitionRemove;

    public RemoveTransitionNodeAction(final LocatedNodeIdentifier transitionRemove) {
        super(OptimizationActionType.REMOVE_ACTIVE_NODE);
        this.transitionRemove = transitionRemove;
    }

    public RemoveTransitionNodeAction(final int maximumDuration,
                                  final LocatedNodeIdentifier transitionRemove) {
        super(OptimizationActionType.REMOVE_ACTIVE_NODE, maximumDuration);
        this.transitionRemove = transitionRemove;
    }

    public LocatedNodeIdentifier getTransitionRemove() {
        return transitionRemove;
    }

    @Override
    public GroupOptimizationResult doExecute(final GroupOptimizer aspect) {
        return aspect.execute(this);
    }

    @Override
    public int hashCode() {
        // Same formula and same type as RemoveActiveNodeAction, so both classes hash alike for
        // equal duration and node. equals still tells them apart.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + transitionRemove.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Optimization.
        if (o == this) {
            return true;
        }
        // Compatibility.
        else if (!(o instanceof RemoveTransitionNodeAction)) {
            return false;
        }
        // The instanceof test keeps this unequal to a RemoveActiveNodeAction with the same type,
        // duration and node.
        final RemoveTransitionNodeAction other = (RemoveTransitionNodeAction)o;
        return type == other.type &&
                maximumDuration == other.maximumDuration &&
                transitionRemove.equals(other.transitionRemove);
    }

    @Override
    public String toString() {
        // Uses the same Active::Remove label as RemoveActiveNodeAction, and only the leading class
        // name differs. For example, duration 3 and node 5 print "RemoveTransitionNodeAction (3):
        // Active::Remove:5".
        return String.format(
                "%s (%d): Active::Remove:%d",
                getClass().getSimpleName(), maximumDuration,
                transitionRemove.getIdentifier());
    }

}
