/*
 * Strategy enforcer whose base strategy is the multi breadth-first search. It only chooses which
 * inherited strategy getBaseStrategy returns and leaves the rest to AbstractStrategyEnforcer.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.management.exploration.StepKnowledge;

public class MultiBreadthSearchStrategyEnforcer extends AbstractStrategyEnforcer {

    public MultiBreadthSearchStrategyEnforcer(NodeIdentifier self, LocationOptimizationConfiguration configuration) {
        super(self, configuration);
    }

    @Override
    protected ExplorationStrategy getBaseStrategy(StepKnowledge knowledge, StrategyConfiguration configuration) {
        return getMultiBreadthFirstSearchStrategy(knowledge, configuration);
    }
}
