package jallavex.optimization.action.group;

import jallavex.optimization.action.ActionCallback;

/**
 * Notified once for each executed group action, with the consensus instance that was passed to
 * execute.
 */
public interface GroupOptimizationActionCallback extends ActionCallback {

    /**
     * Executed after an action is successfully executed and its result received.
     *
     * @param action Action that was successfully executed.
     * @param instance Instance of consensus when action was executed.
     */
    void onActionExecuted(GroupOptimizationAction action, int instance);

}
