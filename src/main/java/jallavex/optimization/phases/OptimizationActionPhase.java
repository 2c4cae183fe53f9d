package jallavex.optimization.phases;

import jallavex.optimization.action.ActionCallback;

/**
 * Phase that is also an action callback and executes its optimization action when called.
 */
public interface OptimizationActionPhase extends OptimizationPhase, ActionCallback {

	public void executeOptimizationAction(int consensusInstance);

}
