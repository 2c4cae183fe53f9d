/*
 * No-op executor: run and execute do nothing, and getAction returns null unless a subclass
 * overrides it.
 */
package jallavex.optimization.action;

public abstract class AbstractOptimizationActionExecutor implements OptimizationActionExecutor {

	@Override
	public void run() {
		
	}
	
	@Override
	public OptimizationAction getAction() {
		return null;
	}

	@Override
	public void execute() {
		
	}


}
