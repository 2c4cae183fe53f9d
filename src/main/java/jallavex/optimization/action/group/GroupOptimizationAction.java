/*
 * Base class for actions that change the server group. execute first records the interval, action
 * index and consensus instance through the base class's three-argument execute. It then logs the
 * action, runs doExecute against a GroupOptimizer and reports to the callback. Each subclass
 * implements doExecute as aspect.execute(this), so overload resolution on the subclass type picks
 * the matching GroupOptimizer method.
 */
package jallavex.optimization.action.group;

import jallavex.optimization.action.AbstractAspectOptimizationAction;
import jallavex.optimization.action.OptimizationActionType;

public abstract class GroupOptimizationAction extends
        AbstractAspectOptimizationAction<
                GroupOptimizer,
                GroupOptimizationResult,
                GroupOptimizationActionCallback> {

    private static final long serialVersionUID = -7080686520647472250L;

    public GroupOptimizationAction(final OptimizationActionType type,
                                   final int maximumDuration) {
        super(type, maximumDuration);
    }

    public GroupOptimizationAction(final OptimizationActionType type) {
        super(type);
    }

    @Override
    public abstract GroupOptimizationResult doExecute(GroupOptimizer aspect);

    @Override
    public void execute(
            final int optimizationInterval,
            final int actionIndex,
            final int consensusInstance,
            final GroupOptimizer aspect,
            final GroupOptimizationActionCallback callback) {
        execute(optimizationInterval, actionIndex, consensusInstance);
        logger.debug("Executing {}.", this);
        // The result is stored before the callback runs, so onActionExecuted sees the finished
        // action. An optimizer that returns null leaves result null, and the callback still fires.
        result = doExecute(aspect);
        callback.onActionExecuted(this, consensusInstance);
    }

}
