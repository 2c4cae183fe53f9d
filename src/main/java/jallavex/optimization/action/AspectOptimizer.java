/*
 * Marker interface with no methods that bounds the optimizer type accepted by aspect actions and
 * executors.
 */
package jallavex.optimization.action;

public interface AspectOptimizer {
	
	
}
