/*
 * Sets up the default enforcer, whose first-step base strategy is always FixAndCombineAllOthers,
 * created through getFixateActiveStrategy.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.management.exploration.StepKnowledge;

public class DefaultStrategyEnforcer extends AbstractStrategyEnforcer {

    public DefaultStrategyEnforcer(NodeIdentifier self,
                                   LocationOptimizationConfiguration configuration) {
        super(self, configuration);
    }

    @Override
    protected ExplorationStrategy getBaseStrategy(StepKnowledge knowledge,
                                                  StrategyConfiguration configuration) {
        // Only the base strategy is chosen here; later strategies come from the decisions
        // themselves.
        return getFixateActiveStrategy(knowledge, configuration);
    }

}
