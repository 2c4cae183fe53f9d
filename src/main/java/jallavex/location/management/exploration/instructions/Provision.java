package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.location.LocatedNode;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.provisioning.AttachNodeAction;

/**
 * The Provision instruction brings a standby node up so that it can join the passive view.
 * The plan wakes the node first; the action of this instruction attaches it.
 *
 * Preconditions:
 *     @node must be in standby
 * Postconditions:
 *     @node is provisioned
 */
public class Provision implements Instruction {

    private static final long serialVersionUID = -8724474303268577482L;
    protected final LocatedNode node;

    public Provision(LocatedNode node) {
        this.node = node;
    }

    public LocatedNode getNode() {
        return node;
    }

    @Override
    public OptimizationAction getAction(ReconfigurableStandbyGroupView current) {
        return new AttachNodeAction(current.getNode(this.node.getNode()));
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + this.node.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof Provision))
            return false;

        final Provision other = (Provision) o;

        return node.equals(other.node);
    }

    @Override
    public String toString() {
        return String.format("%s::Node:%s", this.getClass().getSimpleName(), this.node.getNode().getName());
    }
}
