/*
 * Group optimization action carrying one node to add to the passive view and one to remove from
 * it, applied by the optimizer as one passive view change. doExecute selects the optimizer's
 * matching overload. Equality and hashing cover type, maximum duration and both nodes in
 * add-then-remove order.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class AddAndRemovePassiveNodesAction extends GroupOptimizationAction {

    private static final long serialVersionUID = 27740193652947372L;

    protected final LocatedNodeIdentifier passiveAdd;
    protected final LocatedNodeIdentifier passiveRemove;

    public AddAndRemovePassiveNodesAction(LocatedNodeIdentifier passiveAdd, LocatedNodeIdentifier passiveRemove) {
        super(OptimizationActionType.ADD_AND_REMOVE_PASSIVE_NODE);

        this.passiveAdd = passiveAdd;
        this.passiveRemove = passiveRemove;
    }

    public AddAndRemovePassiveNodesAction(int maximumDuration, LocatedNodeIdentifier passiveAdd, LocatedNodeIdentifier passiveRemove) {
        super(OptimizationActionType.ADD_AND_REMOVE_PASSIVE_NODE, maximumDuration);

        this.passiveAdd = passiveAdd;
        this.passiveRemove = passiveRemove;
    }

    public LocatedNodeIdentifier getPassiveAdd() {
        return passiveAdd;
    }

    public LocatedNodeIdentifier getPassiveRemove() {
        return passiveRemove;
    }

    @Override
    public GroupOptimizationResult doExecute(GroupOptimizer optimizer) {
        // Double dispatch: the static type of this selects the optimizer's
        // AddAndRemovePassiveNodesAction overload.
        return optimizer.execute(this);
    }

    @Override
    public int hashCode() {
        // With four rounds the result is 31860737 + 50653*ordinal + 1369*duration + 37*addHash +
        // removeHash, wrapping on int overflow.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + passiveAdd.hashCode();
        result = 37 * result + passiveRemove.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof AddAndRemovePassiveNodesAction))
            return false;

        AddAndRemovePassiveNodesAction other = (AddAndRemovePassiveNodesAction) o;
        // Add and remove nodes are compared position by position, so exchanging them yields an
        // unequal action.
        return  type == other.type
                && maximumDuration == other.maximumDuration
                && passiveAdd.equals(other.passiveAdd)
                && passiveRemove.equals(other.passiveRemove);
    }

    @Override
    public String toString() {
        return String.format("%s (%d): Passive::Add:%d:Remove:%d", getClass().getSimpleName(), maximumDuration, passiveAdd.getIdentifier(), passiveRemove.getIdentifier());
    }
}
