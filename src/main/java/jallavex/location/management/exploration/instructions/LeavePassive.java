/*
 * Holds one located node to be removed from the passive set and turns it into a remove-passive
 * action against whatever group view is supplied. Equality, hashing and the text form all depend
 * only on that node.
 */
package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.location.LocatedNode;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.RemovePassiveNodeAction;

public class LeavePassive implements Instruction {
    private static final long serialVersionUID = -8724474303268577482L;
    protected final LocatedNode passiveRemove;

    public LeavePassive(LocatedNode passiveRemove) {
        this.passiveRemove = passiveRemove;
    }
    @Override
    public OptimizationAction getAction(ReconfigurableStandbyGroupView current) {
        return new RemovePassiveNodeAction(current.getNode(this.passiveRemove.getNode()));
    }

    @Override
    public int hashCode() {
        // A node whose hash is h gives 629 + h, which stays consistent with equals since only the
        // node is compared.
        int result = 17;
        result = 37 * result + this.passiveRemove.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        // A JoinPassive for the same node is not equal to this instruction, so add and remove
        // steps stay distinct.
        if (!(o instanceof LeavePassive))
            return false;

        final LeavePassive other = (LeavePassive) o;

        return passiveRemove.equals(other.passiveRemove);
    }

    @Override
    public String toString() {
        return String.format("%s::Remove:%s", this.getClass().getSimpleName(), this.passiveRemove.getNode().getName());
    }
}
