/*
 * Holds one located node to be added as passive and turns it into an add-passive action against
 * whatever group view is supplied. Equality, hashing and the text form all depend only on that
 * node.
 */
package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.location.LocatedNode;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.AddPassiveNodeAction;

public class JoinPassive implements Instruction {
    private static final long serialVersionUID = -8724474303268577482L;
    protected final LocatedNode passiveAdd;

    public JoinPassive(LocatedNode passiveAdd) {
        this.passiveAdd = passiveAdd;
    }
    @Override
    public OptimizationAction getAction(ReconfigurableStandbyGroupView current) {
        return new AddPassiveNodeAction(current.getNode(this.passiveAdd.getNode()));
    }

    @Override
    public int hashCode() {
        // The hash is 37 * 17 plus the node's hash, e.g. 629 + h, which stays consistent with
        // equals because both use only the node.
        int result = 17;
        result = 37 * result + this.passiveAdd.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof JoinPassive))
            return false;

        final JoinPassive other = (JoinPassive) o;

        return passiveAdd.equals(other.passiveAdd);
    }

    @Override
    public String toString() {
        return String.format("%s::Add:%s", this.getClass().getSimpleName(), this.passiveAdd.getNode().getName());
    }
}
