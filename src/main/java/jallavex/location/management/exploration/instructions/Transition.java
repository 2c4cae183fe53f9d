/*
 * Names a located node to move into the transition view. getAction looks up the node's identifier
 * in the view it is handed and wraps it in an AddTransitionNodeAction. Equality and hash rest on
 * the located node alone.
 */
package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.location.LocatedNode;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.AddTransitionNodeAction;

/**
 * The Transition instruction prepares a passive node to take over an active position.
 *
 * Preconditions:
 *     @node must be in passive
 * Postconditions:
 *     @node is in the transition view
 */
public class Transition implements Instruction {

    /**
     * Java serialization tells classes apart by name, so sharing this value with Provision causes
     * no clash.
     */
    private static final long serialVersionUID = -8724474303268577482L;
    protected final LocatedNode node;

    public Transition(LocatedNode node) {
        this.node = node;
    }

    @Override
    public OptimizationAction getAction(ReconfigurableStandbyGroupView current) {
        // Only the identifier of the located node is used for the lookup; the rest of the located
        // node plays no part in the action.
        return new AddTransitionNodeAction(current.getNode(this.node.getNode()));
    }

    @Override
    public int hashCode() {
        int result = 17;
        // With one field the result is 629 plus the located node's hash.
        result = 37 * result + this.node.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof Transition))
            return false;

        final Transition other = (Transition) o;

        return node.equals(other.node);
    }

    @Override
    public String toString() {
        return String.format("%s::Node:%s", this.getClass().getSimpleName(), this.node.getNode().getName());
    }
}
