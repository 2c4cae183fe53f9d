package jallavex.location.management;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.state.LocationOptimizationState;

import java.util.List;

/**
 * Computes location optimization plans from reported latencies. Its exploration state can be
 * exported and installed, so another manager can continue the same exploration across optimization
 * iterations.
 */
public interface LocationManager {

	/**
	 * Returns the intermediary exploration state of the LocationManager.
	 * 
	 * @return explorationState
	 */
	LocationOptimizationState getState();

	/**
	 * Installs the given intermediary exploration state into the LocationManager.
	 * 
	 * @param state the exploration state to install
	 */
	void installState(LocationOptimizationState state);

	/**
	 * Calculates the location optimization plan, that is, computes a sequence of deployment
	 * steps to deploy the best possible placement obtained from latency-driven
	 * approach.
	 * 
	 * @param groupManager The manager of the replica group
	 * @param collectedLatencies The replica-reported latencies (server and client perspective)
	 * @param optimizationIteration The optimization iteration the plan is calculated for.
	 * @return The optimization plan calculated from a ranking of given latencies.
	 */
	OptimizationPlan calculateOptimizationPlan(ReplicaGroupManager groupManager, List<ReplicaLatencies> collectedLatencies, int optimizationIteration);
}
