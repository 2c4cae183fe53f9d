/*
 * Notifies a listener that an action was executed, together with the consensus instance where that
 * happened.
 */
package jallavex.optimization.action;

public interface OptimizationActionCallback {

	void onActionExecuted(OptimizationAction action, int consensusInstance);
	
}
