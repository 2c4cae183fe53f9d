/*
 * An optimization state that exposes an exploration state and the exploration latencies recorded
 * with it.
 */
package jallavex.optimization.state;

import jallavex.location.management.exploration.ExplorationState;
import jallavex.location.storage.ExplorationLatencies;

public interface LocationOptimizationState extends OptimizationState {

    ExplorationState getExplorationState();

    ExplorationLatencies getExplorationLatencies();
}
