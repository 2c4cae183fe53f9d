/*
 * Group optimization action naming the node that should act as group coordinator. doExecute
 * dispatches to the optimizer's EnsureCoordinatorAction overload, which checks the node against
 * the active view. Equality and hashing cover type, maximum duration and the coordinator.
 */
package jallavex.optimization.action.group;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class EnsureCoordinatorAction extends GroupOptimizationAction {

    private static final long serialVersionUID = -4350216506833083994L;

    /**
     * A plain NodeIdentifier, unlike the located identifiers of the add and remove actions, so
     * toString prints its name rather than a numeric identifier.
     */
    protected final NodeIdentifier coordinator;

    public EnsureCoordinatorAction(NodeIdentifier coordinator) {
        super(OptimizationActionType.ENSURE_COORDINATOR);

        this.coordinator = coordinator;
    }

    public EnsureCoordinatorAction(int maximumDuration, NodeIdentifier coordinator) {
        super(OptimizationActionType.ENSURE_COORDINATOR, maximumDuration);

        this.coordinator = coordinator;
    }

    public NodeIdentifier getCoordinator() {
        return coordinator;
    }

    @Override
    public GroupOptimizationResult doExecute(GroupOptimizer optimizer) {
        return optimizer.execute(this);
    }

    @Override
    public int hashCode() {
        // Gives 861101 + 1369*ordinal + 37*maximumDuration + coordinator hash, wrapping on int
        // overflow.
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + coordinator.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof EnsureCoordinatorAction))
            return false;

        EnsureCoordinatorAction other = (EnsureCoordinatorAction) o;
        // Only type, maximumDuration and the coordinator are compared.
        return  type == other.type
                && maximumDuration == other.maximumDuration
                && coordinator.equals(other.coordinator);
    }

    @Override
    public String toString() {
        return String.format("%s (%d): Coordinator:%s", getClass().getSimpleName(), maximumDuration, coordinator.getName());
    }
}
