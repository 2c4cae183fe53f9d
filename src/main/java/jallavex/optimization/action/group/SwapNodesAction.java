/*
 * Group action that exchanges nodes in one step: one active node is added and one removed, and one
 * passive node is added and one removed. It also carries a flag that the optimizer reads through
 * isActivePassiveIndependent. doExecute passes the action to the GroupOptimizer's SwapNodesAction
 * overload, which reads the four identifiers and the flag through the getters. Equality, hashing
 * and toString use every field, and each of the four identifiers must be non-null because all of
 * them are dereferenced.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class SwapNodesAction extends GroupOptimizationAction {

    private static final long serialVersionUID = 1679832923069068886L;

    protected final LocatedNodeIdentifier activeAdd;
    protected final LocatedNodeIdentifier activeRemove;
    protected final LocatedNodeIdentifier passiveAdd;
    protected final LocatedNodeIdentifier passiveRemove;
    /**
     * Within this class the flag changes only equality, hashing and the passive part of toString.
     * Its effect on the swap is up to the optimizer.
     */
    protected final boolean activePassiveIndependent;

    public SwapNodesAction(final int maximumDuration,
                           final LocatedNodeIdentifier activeAdd,
                           final LocatedNodeIdentifier activeRemove,
                           final LocatedNodeIdentifier passiveAdd,
                           final LocatedNodeIdentifier passiveRemove,
                           final boolean activePassiveIndependent) {
        super(OptimizationActionType.SWAP_NODES, maximumDuration);
        this.activeAdd = activeAdd;
        this.activeRemove = activeRemove;
        this.passiveAdd = passiveAdd;
        this.passiveRemove = passiveRemove;
        this.activePassiveIndependent = activePassiveIndependent;
    }

    /**
     * Without a duration argument the maximum duration is left to the base class.
     */
    public SwapNodesAction(final LocatedNodeIdentifier activeAdd,
                           final LocatedNodeIdentifier activeRemove,
                           final LocatedNodeIdentifier passiveAdd,
                           final LocatedNodeIdentifier passiveRemove,
                           final boolean activePassiveIndependent) {
        super(OptimizationActionType.SWAP_NODES);
        this.activeAdd = activeAdd;
        this.activeRemove = activeRemove;
        this.passiveAdd = passiveAdd;
        this.passiveRemove = passiveRemove;
        this.activePassiveIndependent = activePassiveIndependent;
    }

    public LocatedNodeIdentifier getActiveAdd() {
        return activeAdd;
    }

    public LocatedNodeIdentifier getActiveRemove() {
        return activeRemove;
    }

    public LocatedNodeIdentifier getPassiveAdd() {
        return passiveAdd;
    }

    public LocatedNodeIdentifier getPassiveRemove() {
        return passiveRemove;
    }

    public boolean isActivePassiveIndependent() {
        return activePassiveIndependent;
    }

    @Override
    public GroupOptimizationResult doExecute(final GroupOptimizer aspect) {
        return aspect.execute(this);
    }

    @Override
    public int hashCode() {
        // Seven values are mixed in a fixed order, so exchanging the add and remove nodes
        // generally changes the hash. Boolean.hashCode contributes 1231 for true and 1237 for
        // false.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + activeAdd.hashCode();
        result = 37 * result + activeRemove.hashCode();
        result = 37 * result + passiveAdd.hashCode();
        result = 37 * result + passiveRemove.hashCode();
        result = 37 * result + Boolean.hashCode(isActivePassiveIndependent());
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Optimization.
        if (o == this) {
            return true;
        }
        // Compatibility.
        else if (!(o instanceof SwapNodesAction)) {
            return false;
        }
        final SwapNodesAction other = (SwapNodesAction)o;
        // Every field must match. The same four nodes with a different flag give unequal actions,
        // and so do the same nodes in different roles.
        return type == other.type &&
                maximumDuration == other.maximumDuration &&
                activeAdd.equals(other.activeAdd) &&
                activeRemove.equals(other.activeRemove) &&
                passiveAdd.equals(other.passiveAdd) &&
                passiveRemove.equals(other.passiveRemove) &&
                isActivePassiveIndependent() == other.isActivePassiveIndependent();
    }

    @Override
    public String toString() {
        // When the flag is set, the active-removal id is inserted after the passive addition. With
        // ids 1, 2, 3, 4 for activeAdd, activeRemove, passiveAdd and passiveRemove and duration 8,
        // this prints "SwapNodesAction (8): Active::Add:1:Remove:2: Passive::Add:3,2:Remove:4".
        // Without the flag, the ",2" is absent.
        return String.format(
                "%s (%d): Active::Add:%d:Remove:%d: Passive::Add:%d%s:Remove:%d",
                getClass().getSimpleName(), maximumDuration,
                activeAdd.getIdentifier(),
                activeRemove.getIdentifier(),
                passiveAdd.getIdentifier(),
                isActivePassiveIndependent() ? String.format(",%d", activeRemove.getIdentifier()) : "",
                passiveRemove.getIdentifier());
    }

}
