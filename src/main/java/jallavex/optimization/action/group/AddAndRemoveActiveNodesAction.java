/*
 * Group optimization action carrying one node to add to the active view and one to remove from it,
 * applied as a single change. doExecute reaches it through the optimizer's matching execute
 * overload. Equality and hashing include both nodes in their fixed add-then-remove order, together
 * with type and maximum duration.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class AddAndRemoveActiveNodesAction extends GroupOptimizationAction {

    private static final long serialVersionUID = 9084072261510962836L;

    protected final LocatedNodeIdentifier activeAdd;
    protected final LocatedNodeIdentifier activeRemove;

    public AddAndRemoveActiveNodesAction(LocatedNodeIdentifier activeAdd, LocatedNodeIdentifier activeRemove) {
        super(OptimizationActionType.ADD_AND_REMOVE_ACTIVE_NODE);

        this.activeAdd = activeAdd;
        this.activeRemove = activeRemove;
    }

    public AddAndRemoveActiveNodesAction(int maximumDuration, LocatedNodeIdentifier activeAdd, LocatedNodeIdentifier activeRemove) {
        super(OptimizationActionType.ADD_AND_REMOVE_ACTIVE_NODE, maximumDuration);

        this.activeAdd = activeAdd;
        this.activeRemove = activeRemove;
    }

    public LocatedNodeIdentifier getActiveAdd() {
        return activeAdd;
    }

    public LocatedNodeIdentifier getActiveRemove() {
        return activeRemove;
    }

    @Override
    public GroupOptimizationResult doExecute(GroupOptimizer optimizer) {
        // Double dispatch: the static type of this selects the optimizer's
        // AddAndRemoveActiveNodesAction overload.
        return optimizer.execute(this);
    }

    @Override
    public int hashCode() {
        // Uses the same 17/37 scheme as the single-node actions with one more round for
        // activeRemove, so swapping the add and remove nodes generally changes the hash.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + activeAdd.hashCode();
        result = 37 * result + activeRemove.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof AddAndRemoveActiveNodesAction))
            return false;

        AddAndRemoveActiveNodesAction other = (AddAndRemoveActiveNodesAction) o;
        // Order matters: an action adding A and removing B is not equal to one adding B and
        // removing A.
        return  type == other.type
                && maximumDuration == other.maximumDuration
                && activeAdd.equals(other.activeAdd)
                && activeRemove.equals(other.activeRemove);
    }

    @Override
    public String toString() {
        return String.format("%s (%d): Active::Add:%d:Remove:%d", getClass().getSimpleName(), maximumDuration, activeAdd.getIdentifier(), activeRemove.getIdentifier());
    }
}
