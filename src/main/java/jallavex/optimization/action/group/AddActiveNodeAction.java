/*
 * Group optimization action asking the optimizer to add one node to the active view. doExecute
 * dispatches to the optimizer's matching execute overload, and equality and hashing cover the
 * action type, maximum duration and node.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class AddActiveNodeAction extends GroupOptimizationAction {

    private static final long serialVersionUID = 1025890113142291816L;

    protected final LocatedNodeIdentifier activeAdd;

    public AddActiveNodeAction(LocatedNodeIdentifier activeAdd) {
        super(OptimizationActionType.ADD_ACTIVE_NODE);

        this.activeAdd = activeAdd;
    }

    public AddActiveNodeAction(int maximumDuration, LocatedNodeIdentifier activeAdd) {
        super(OptimizationActionType.ADD_ACTIVE_NODE, maximumDuration);

        this.activeAdd = activeAdd;
    }

    public LocatedNodeIdentifier getActiveAdd() {
        return activeAdd;
    }

    @Override
    public int hashCode() {
        // Combines fields as ((17*37 + ordinal)*37 + maximumDuration)*37 + node hash, which
        // expands to 861101 + 1369*ordinal + 37*duration + hash, wrapping on int overflow.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + activeAdd.hashCode();
        return result;
    }

    @Override
    public GroupOptimizationResult doExecute(GroupOptimizer optimizer) {
        return optimizer.execute(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof AddActiveNodeAction))
            return false;

        AddActiveNodeAction other = (AddActiveNodeAction) o;
        // Only type, maximumDuration and the node are compared, so two actions for the same node
        // and duration are equal whatever else they hold.
        return  type == other.type
                && maximumDuration == other.maximumDuration
                && activeAdd.equals(other.activeAdd);
    }

    @Override
    public String toString() {
        return String.format("%s (%d): Active::Add:%d", getClass().getSimpleName(), maximumDuration, activeAdd.getIdentifier());
    }
}
