/*
 * Names a node that should coordinate the active view. getAction resolves the identifier against
 * the view it is handed and wraps that node in an EnsureCoordinatorAction. Equality and hash
 * depend only on the identifier, so two instructions for the same node count as one.
 */
package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.EnsureCoordinatorAction;

/**
 * The EnsureCoordinator instruction makes a node of the active view its coordinator.
 *
 * Preconditions:
 *     @coordinator must be in active
 * Postconditions:
 *     @coordinator coordinates the active view
 */
public class EnsureCoordinator implements Instruction {

    private static final long serialVersionUID = 2284377105398841467L;
    protected final NodeIdentifier coordinator;

    public EnsureCoordinator(NodeIdentifier coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public OptimizationAction getAction(ReconfigurableStandbyGroupView current) {
        // The node is looked up when the action is requested, so it comes from the view passed
        // then, not the view at construction.
        return new EnsureCoordinatorAction(current.getNode(this.coordinator));
    }

    @Override
    public int hashCode() {
        int result = 17;
        // With one field the result is 37 * 17 + hash, that is 629 plus the coordinator's hash.
        result = 37 * result + this.coordinator.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof EnsureCoordinator))
            return false;

        final EnsureCoordinator other = (EnsureCoordinator) o;

        return coordinator.equals(other.coordinator);
    }

    @Override
    public String toString() {
        // Prints, for example, EnsureCoordinator::Node: followed by the node's name.
        return String.format("%s::Node:%s", this.getClass().getSimpleName(), this.coordinator.getName());
    }
}
