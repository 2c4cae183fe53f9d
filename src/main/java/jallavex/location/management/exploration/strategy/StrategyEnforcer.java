/*
 * Defines the call that runs one strategy step and returns optimization instructions. It takes a
 * step number, a replica group manager, the configuration, a coordinated ranking and exploration
 * latencies. getState reads an ExplorationState, and installState sets one.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.location.management.exploration.ExplorationState;
import jallavex.location.management.exploration.OptimizationInstructions;
import jallavex.location.placements.ranking.CoordinatedPlacementRanking;
import jallavex.location.storage.ExplorationLatencies;

public interface StrategyEnforcer
{
    public OptimizationInstructions executeStrategyStep(int step,
                                      ReplicaGroupManager groupManager,
                                      StrategyConfiguration configuration,
                                      CoordinatedPlacementRanking ranking,
                                      ExplorationLatencies latencies);

    public ExplorationState getState();

    public void installState(ExplorationState state);
}
