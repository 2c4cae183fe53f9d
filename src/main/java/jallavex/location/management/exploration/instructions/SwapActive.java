package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.location.LocatedNode;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.SwapNodesAction;

/**
 * The SwapActive Instruction exchanges a node of the passive view with a node of the active view.
 *
 * Preconditions:
 *     @activeAdd must be in passive
 *     @activeRemove must be in active
 * Postconditions:
 *     @activeRemove is now on passive
 *     @activeAdd is now on active
 */
public class SwapActive implements Instruction {

    private static final long serialVersionUID = -8724474303268577482L;
    protected final LocatedNode activeAdd;
    protected final LocatedNode activeRemove;

    public SwapActive(LocatedNode activeAdd, LocatedNode activeRemove) {
        this.activeAdd = activeAdd;
        this.activeRemove = activeRemove;
    }

    @Override
    public OptimizationAction getAction(ReconfigurableStandbyGroupView view) {
        // activeRemove is passed as the passive add and activeAdd as the passive remove, so the
        // two trade places. The flag is false because activeRemove already reaches passive through
        // that slot and is not added again.
        return new SwapNodesAction(
                view.getNode((activeAdd.getNode())), view.getNode(activeRemove.getNode()),
                view.getNode(activeRemove.getNode()), view.getNode(activeAdd.getNode()),
                false
        );
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal instructions hash equally.
        int result = 17;
        result = 37*result + activeAdd.hashCode();
        result = 37*result + activeRemove.hashCode();
        return result;
    };

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if(!(o instanceof SwapActive)) return false;

        SwapActive other = (SwapActive) o;
        return this.activeAdd.equals(other.activeAdd) && this.activeRemove.equals(other.activeRemove);
    }

    @Override
    public String toString() {
        return String.format("%s::Add:%s:Remove:%s", getClass().getSimpleName(), activeAdd.getNode().getName(), activeRemove.getNode().getName());
    }

}
