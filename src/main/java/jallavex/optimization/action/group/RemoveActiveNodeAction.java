/*
 * Group action that asks a GroupOptimizer to remove one active node, named by a
 * LocatedNodeIdentifier. doExecute hands the action to the matching execute overload. Equality and
 * hashing cover the type, the maximum duration and the node, so two requests for the same node
 * with different durations are distinct.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class RemoveActiveNodeAction extends GroupOptimizationAction {

    private static final long serialVersionUID = 6149033883574469951L;

    protected final LocatedNodeIdentifier activeRemove;

    public RemoveActiveNodeAction(final LocatedNodeIdentifier activeRemove) {
        super(OptimizationActionType.REMOVE_ACTIVE_NODE);
        this.activeRemove = activeRemove;
    }

    /**
     * Carries an explicit maximum duration. The one-argument constructor leaves the duration to
     * the base class.
     */
    public RemoveActiveNodeAction(final int maximumDuration,
                                  final LocatedNodeIdentifier activeRemove) {
        super(OptimizationActionType.REMOVE_ACTIVE_NODE, maximumDuration);
        this.activeRemove = activeRemove;
    }

    public LocatedNodeIdentifier getActiveRemove() {
        return activeRemove;
    }

    @Override
    public GroupOptimizationResult doExecute(final GroupOptimizer aspect) {
        return aspect.execute(this);
    }

    @Override
    public int hashCode() {
        // Hash built with 17 and 37 over the type ordinal, the duration and the node. For example,
        // ordinal 2 and duration 5 give (17*37+2)*37+5 = 23352, which is then multiplied by 37 and
        // the node hash added.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + activeRemove.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Optimization.
        if (o == this) {
            return true;
        }
        // Compatibility.
        else if (!(o instanceof RemoveActiveNodeAction)) {
            return false;
        }
        final RemoveActiveNodeAction other = (RemoveActiveNodeAction)o;
        // activeRemove must be non-null, here and in hashCode and toString, since all three
        // dereference it.
        return type == other.type &&
               maximumDuration == other.maximumDuration &&
               activeRemove.equals(other.activeRemove);
    }

    @Override
    public String toString() {
        return String.format(
                "%s (%d): Active::Remove:%d",
                getClass().getSimpleName(), maximumDuration,
                activeRemove.getIdentifier());
    }

}
