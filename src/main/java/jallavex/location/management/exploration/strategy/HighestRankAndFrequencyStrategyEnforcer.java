/*
 * Strategy enforcer whose base strategy selects by both highest rank and frequency; all other
 * enforcement behaviour comes from AbstractStrategyEnforcer, which this class only specialises
 * through getBaseStrategy.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.management.exploration.StepKnowledge;

public class HighestRankAndFrequencyStrategyEnforcer extends AbstractStrategyEnforcer {

    public HighestRankAndFrequencyStrategyEnforcer(NodeIdentifier self, LocationOptimizationConfiguration configuration) {
        super(self, configuration);
    }

    @Override
    protected ExplorationStrategy getBaseStrategy(StepKnowledge knowledge, StrategyConfiguration configuration) {
        return getSelectHighestRankAndFrequencyStrategy(knowledge, configuration);
    }
}
