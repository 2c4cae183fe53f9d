/*
 * Action result that also reports which action produced it and that action's index.
 */
package jallavex.optimization.action;

public interface AspectOptimizationActionResult extends OptimizationResult {

	OptimizationAction getModification();
	
	int getActionIndex();
	
}
