/*
 * Group optimization action adding one node to the transition view. Unlike the other actions it
 * does not go through doExecute, which throws. Instead it overrides the five-argument execute so
 * the callback reaches the optimizer as a ReplicaTransitionCallback. The optimizer's result is
 * stored, and the callback is then notified that the action ran.
 */
package jallavex.optimization.action.group;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationActionType;

public class AddTransitionNodeAction extends GroupOptimizationAction {

    private static final long serialVersionUID = 1025890113142291816L;

    protected final LocatedNodeIdentifier transitionAdd;

    public AddTransitionNodeAction(LocatedNodeIdentifier transitionAdd) {
        super(OptimizationActionType.ADD_TRANSITION_NODE);

        this.transitionAdd = transitionAdd;
    }

    public AddTransitionNodeAction(int maximumDuration, LocatedNodeIdentifier transitionAdd) {
        super(OptimizationActionType.ADD_TRANSITION_NODE, maximumDuration);

        this.transitionAdd = transitionAdd;
    }

    public LocatedNodeIdentifier getTransitionAdd() {
        return transitionAdd;
    }

    @Override
    public GroupOptimizationResult doExecute(GroupOptimizer optimizer) {
        // Execution goes through the execute override below, which supplies the callback this
        // action needs.
        throw new IllegalStateException("This method should never be called! Refactor...");
    }

    @Override
    public void execute(int optimizationInterval, int actionIndex, int consensusInstance, GroupOptimizer optimizer, GroupOptimizationActionCallback callback) {
        // Called before the optimizer, which reads the action's optimization interval, action
        // index and consensus instances.
        execute(optimizationInterval, actionIndex, consensusInstance);

        logger.debug("Executing {}.", this);
        // The callback must be a ReplicaTransitionCallback; any other type fails with
        // ClassCastException before result is assigned or the callback is notified.
        result = optimizer.execute(this, (ReplicaTransitionCallback) callback);

        callback.onActionExecuted(this, consensusInstance);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + type.ordinal();
        result = 37 * result + maximumDuration;
        result = 37 * result + transitionAdd.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof AddTransitionNodeAction))
            return false;

        AddTransitionNodeAction other = (AddTransitionNodeAction) o;
        return  type == other.type
                && maximumDuration == other.maximumDuration
                && transitionAdd.equals(other.transitionAdd);
    }

    @Override
    public String toString() {
        return String.format("%s (%d): Transitioning::Add:%d", getClass().getSimpleName(), maximumDuration, transitionAdd.getIdentifier());
    }
}
