/*
 * Group optimization action asking the optimizer to add one node to the passive view. doExecute
 * dispatches to the optimizer's matching overload, and equality and hashing use type, maximum
 * duration and the node.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class AddPassiveNodeAction extends GroupOptimizationAction {

    private static final long serialVersionUID = 3677516704476275519L;

    protected final LocatedNodeIdentifier passiveAdd;

    public AddPassiveNodeAction(LocatedNodeIdentifier passiveAdd) {
        super(OptimizationActionType.ADD_PASSIVE_NODE);

        this.passiveAdd = passiveAdd;
    }

    public AddPassiveNodeAction(int maximumDuration, LocatedNodeIdentifier passiveAdd) {
        super(OptimizationActionType.ADD_PASSIVE_NODE, maximumDuration);

        this.passiveAdd = passiveAdd;
    }

    public LocatedNodeIdentifier getPassiveAdd() {
        return passiveAdd;
    }

    @Override
    public GroupOptimizationResult doExecute(GroupOptimizer optimizer) {
        return optimizer.execute(this);
    }

    @Override
    public int hashCode() {
        // Three rounds of the 17/37 scheme: 861101 + 1369*ordinal + 37*maximumDuration +
        // passiveAdd hash, wrapping on overflow.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + passiveAdd.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof AddPassiveNodeAction))
            return false;

        AddPassiveNodeAction other = (AddPassiveNodeAction) o;
        // Only type, maximumDuration and the node are compared.
        return  type == other.type
                && maximumDuration == other.maximumDuration
                && passiveAdd.equals(other.passiveAdd);
    }

    @Override
    public String toString() {
        return String.format("%s (%d): Passive::Add:%d", getClass().getSimpleName(), maximumDuration, passiveAdd.getIdentifier());
    }
}
