/*
 * Runnable wrapper around one action that exposes the action and an execute method callable
 * directly.
 */
package jallavex.optimization.action;

public interface OptimizationActionExecutor extends Runnable {

	OptimizationAction getAction();
	
	void execute();

}
