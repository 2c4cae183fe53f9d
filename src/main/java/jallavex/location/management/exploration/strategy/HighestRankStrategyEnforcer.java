/*
 * Strategy enforcer whose base strategy selects by highest rank; it changes nothing else in
 * AbstractStrategyEnforcer and only chooses which inherited strategy getBaseStrategy returns.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.management.exploration.StepKnowledge;

public class HighestRankStrategyEnforcer extends AbstractStrategyEnforcer {

    public HighestRankStrategyEnforcer(NodeIdentifier self, LocationOptimizationConfiguration configuration) {
        super(self, configuration);
    }

    @Override
    protected ExplorationStrategy getBaseStrategy(StepKnowledge knowledge, StrategyConfiguration configuration) {
        return getSelectHighestRankStrategy(knowledge, configuration);
    }
}
