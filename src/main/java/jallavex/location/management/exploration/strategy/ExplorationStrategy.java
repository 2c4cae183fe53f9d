package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;
import jallavex.location.management.exploration.ExplorationDecision;
import jallavex.location.management.exploration.StepKnowledge;

import java.io.Serializable;
import java.util.List;

/**
 * Interface ExplorationStrategy.
 *
 * Represents an exploration strategy for location-based optimization.
 * Implementations of this interface are responsible for determining
 * the next exploration step and making decisions to transition to
 * new strategies if necessary.
 */
public interface ExplorationStrategy extends Serializable {

    /**
     * Gets the context of the strategy.
     *
     * @return the strategy's context
     */
    StrategyContext getContext();

    /**
     * Gets the exploration step this strategy was last executed in.
     *
     * @return the exploration step of the strategy
     */
    int getCurrentStep();

    /**
     * Gets the current iteration number within the exploration process.
     *
     * @return the current iteration number
     */
    int getIteration();

    /**
     * Gets the list of located nodes involved in the exploration.
     *
     * @return a list of located nodes
     */
    List<LocatedNode> getNodes();

    /**
     * Runs one exploration step. AbstractExplorationStrategy implements it as
     * doExecuteExplorationStep with afterNewOptimum false.
     */
    ExplorationDecision executeExplorationStep(StepKnowledge knowledge);

    /**
     * In AbstractExplorationStrategy, afterNewOptimum true skips the new-optimum check, so the
     * call either exhausts the strategy or applies its next iteration.
     */
    ExplorationDecision doExecuteExplorationStep(final StepKnowledge knowledge,
                                                 final boolean afterNewOptimum);

}
