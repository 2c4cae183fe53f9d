package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.location.LocatedNode;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.SwapNodesAction;

/**
 * The SwapActivePassive Instruction is a swap of two nodes on the active and two nodes on the passive view.
 *
 * A parameter indicates, if the two swaps are independent; in that case the node removed from active
 * also joins the passive view.
 *
 * Preconditions:
 *     @activeAdd must be in passive
 *     @activeRemove must be in active
 *     @passiveAdd must be provisioned
 *     @passiveRemove must be in passive
 * Postconditions:
 *     @activeAdd is now on active
 *     @passiveAdd is now on passive
 */
public class SwapActivePassive implements Instruction {

    private static final long serialVersionUID = -8724474303268577482L;
    protected final LocatedNode activeAdd;
    protected final LocatedNode activeRemove;
    protected final LocatedNode passiveAdd;
    protected final LocatedNode passiveRemove;
    /**
     * PlacementInstructor passes true when the active leaver goes to passive and passiveRemove
     * goes to standby. It passes false when passiveRemove is the same node as activeAdd, so the
     * passive slot it frees is the one passiveAdd fills.
     */
    protected final boolean activePassiveIndependent;

    public SwapActivePassive(LocatedNode activeAdd, LocatedNode activeRemove, LocatedNode passiveAdd, LocatedNode passiveRemove, boolean activePassiveIndependent) {
        this.activeAdd = activeAdd;
        this.activeRemove = activeRemove;
        this.passiveAdd = passiveAdd;
        this.passiveRemove = passiveRemove;
        this.activePassiveIndependent = activePassiveIndependent;
    }

    @Override
    public OptimizationAction getAction(ReconfigurableStandbyGroupView view) {
        // Arguments are in the order active add, active remove, passive add, passive remove. The
        // flag tells the action whether activeRemove also joins passive.
        return new SwapNodesAction(
                view.getNode((activeAdd.getNode())), view.getNode(activeRemove.getNode()),
                view.getNode((passiveAdd.getNode())), view.getNode(passiveRemove.getNode()),
                activePassiveIndependent
        );
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37*result + activeAdd.hashCode();
        result = 37*result + activeRemove.hashCode();
        result = 37*result + passiveAdd.hashCode();
        result = 37*result + passiveRemove.hashCode();
        // The flag is part of identity, so two swaps of the same nodes that differ only in it are
        // not equal.
        result = 37*result + Boolean.hashCode(activePassiveIndependent);
        return result;
    };

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if(!(o instanceof SwapActivePassive)) return false;

        SwapActivePassive other = (SwapActivePassive) o;
        return this.activeAdd.equals(other.activeAdd) && this.activeRemove.equals(other.activeRemove)
                && this.passiveAdd.equals(other.passiveAdd) && this.passiveRemove.equals(other.passiveRemove)
                && this.activePassiveIndependent == other.activePassiveIndependent;
    }

    @Override
    public String toString() {
        // When independent, activeRemove is listed after passiveAdd among the passive adds, e.g.
        // "(Passive)::Add:S,R:Remove:P".
        return String.format("%s::(Active):Add:%s:Remove:%s::(Passive)::Add:%s%s:Remove:%s", getClass().getSimpleName(),
                activeAdd.getNode().getName(), activeRemove.getNode().getName(),
                passiveAdd.getNode().getName(), activePassiveIndependent ? String.format(",%s", activeRemove.getNode().getName()) : "", passiveRemove.getNode().getName());
    }

}
