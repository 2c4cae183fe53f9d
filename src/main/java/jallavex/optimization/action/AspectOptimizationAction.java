/*
 * Action variant run against a specific optimizer type with a callback; getResult narrows the base
 * return type to a typed result R.
 */
package jallavex.optimization.action;

public interface AspectOptimizationAction<O extends AspectOptimizer, R extends AspectOptimizationActionResult, C extends ActionCallback> extends OptimizationAction {

	void execute(int optimizationInterval, int actionIndex, int consensusInstance, O optimizer, C callback);
	
	R doExecute(O optimizer);
	
	boolean hasResult();
	
	@Override
	R getResult();
	

}
