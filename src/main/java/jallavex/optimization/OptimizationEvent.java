/*
 * Contract for an event tied to one consensus instance and one optimization interval.
 */
package jallavex.optimization;

public interface OptimizationEvent {

	public int getConsensusInstance();

	public int getOptimizationInterval();
}
