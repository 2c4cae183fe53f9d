/*
 * Contract for attaching one action of an optimization plan, identified by its index, to a given
 * iteration and start instance.
 */
package jallavex.optimization;

import jallavex.optimization.action.OptimizationPlan;

public interface OptimizationActionAttacher {

	void attachOptimizationActionPhase(int optimizationIteration, int startInstance,
			OptimizationPlan optimizationPlan, int actionIndex);
}
