package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.location.LocatedNode;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.AddAndRemovePassiveNodesAction;

/**
 * The SwapPassive instruction is a swap of two nodes on the passive view.
 *
 * Preconditions:
 *     @passiveAdd must be in standby
 *     @passiveRemove must be in passive
 * Postconditions:
 *     @passiveRemove is now on standby
 *     @passiveAdd is now on passive
 */
public class SwapPassive implements Instruction {

    private static final long serialVersionUID = -8724474303268577482L;
    protected final LocatedNode passiveAdd;
    protected final LocatedNode passiveRemove;

    public SwapPassive(LocatedNode passiveAdd, LocatedNode passiveRemove) {
        this.passiveAdd = passiveAdd;
        this.passiveRemove = passiveRemove;
    }

    @Override
    public OptimizationAction getAction(ReconfigurableStandbyGroupView view) {
        // Only the passive view changes; active is untouched. PlacementInstructor always emits a
        // Provision for passiveAdd just before this instruction.
        return new AddAndRemovePassiveNodesAction(view.getNode(passiveAdd.getNode()), view.getNode(passiveRemove.getNode()));
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Built from the same fields as equals, so equal instructions hash equally.
        result = 37*result + passiveAdd.hashCode();
        result = 37*result + passiveRemove.hashCode();
        return result;
    };

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if(!(o instanceof SwapPassive)) return false;

        SwapPassive other = (SwapPassive) o;
        return this.passiveAdd.equals(other.passiveAdd) && this.passiveRemove.equals(other.passiveRemove);
    }

    @Override
    public String toString() {
        return String.format("%s::Add:%s:Remove:%s", getClass().getSimpleName(), passiveAdd.getNode().getName(), passiveRemove.getNode().getName());
    }

}
