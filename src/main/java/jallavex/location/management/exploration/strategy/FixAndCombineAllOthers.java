/*
 * Explores placements by stepping through active/passive iterations over every node outside the
 * target placement, built once from the configured variation factor. Each step turns the current
 * iteration's active and passive lists into placement-transformation instructions. On a new
 * optimum or on exhaustion the strategy replaces itself with a fresh instance recomputed from the
 * latest knowledge and runs that instance's first step at once. Exhaustion first raises the
 * context's count of strategies since the last optimum. Equality covers context, configuration,
 * step and iteration counters, the iteration list and the candidate nodes.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;
import jallavex.location.management.exploration.DefaultOptimizationInstructions;
import jallavex.location.management.exploration.ExplorationDecision;
import jallavex.location.management.exploration.OptimizationInstructions;
import jallavex.location.management.exploration.StepKnowledge;
import jallavex.location.placements.Placements;

import java.util.List;

public class FixAndCombineAllOthers extends AbstractExplorationStrategy<ActivePassiveIteration> {

    private static final long serialVersionUID = 9166715793196009470L;

    /**
     * The iteration list is fixed here from the candidate nodes, so later changes to the
     * placements reach the strategy only through a new instance.
     */
    protected FixAndCombineAllOthers(StrategyContext context, StrategyConfiguration configuration, List<LocatedNode> nodes) {
        super(
                context,
                configuration,
                nodes,
                new ActivePassiveIteration.Builder(
                        configuration.getVariationFactor(),
                        nodes
                ).buildIterations()
        );
    }

    static FixAndCombineAllOthers create(StepKnowledge knowledge, StrategyConfiguration configuration) {
        // Candidates are all known nodes minus the target placement's members. The new strategy
        // takes its context from the knowledge, so a counter raised there carries over into it.
        return new FixAndCombineAllOthers(knowledge.getContext(), configuration, Placements.removeNodes(knowledge.getPlacements().getAllNodes(), knowledge.getPlacements().getTargetPlacement().getLocatedNodes()));
    }

    @Override
    public ExplorationDecision onNewOptimum(StepKnowledge knowledge) {
        logger.info("New optimum found in {}.", this.toString());
        ExplorationStrategy strategy = FixAndCombineAllOthers.create(knowledge, configuration);
        logger.info("Implement and execute new strategy {}.", strategy.toString());
        logger.aspectInfo("{} {} NEW OPTIMUM: {}", knowledge.getOptimizationIteration(), context.getEnforcer(), knowledge.getPlacements().getTargetPlacement());
        // The true flag marks this step as following a new optimum; the exhaustion path passes
        // false instead.
        return strategy.doExecuteExplorationStep(knowledge, true);
    }

    @Override
    protected ExplorationDecision onStrategyExhausted(StepKnowledge knowledge) {
        logger.info("Strategy exhausted in {}. Restarting strategy.", this.toString());
        // increase strategies counter
        knowledge = new StepKnowledge.Builder(knowledge)
                .withContext(new StrategyContext.Builder(context)
                                .withStrategiesSinceLastOptimum(context.getStrategiesSinceLastOptimum() + 1)
                                .build()
                )
                .build();
        // The knowledge was rebuilt first so that create reads the raised
        // strategiesSinceLastOptimum from it; building the strategy before that would hand it the
        // old count.
        ExplorationStrategy strategy = createStrategyOnExhaustion(knowledge);
        logger.info("Implement and execute new strategy {}.", strategy.toString());
        logger.aspectInfo("{} {} STRATEGY EXHAUSTED: New: {}, Current: {}", knowledge.getOptimizationIteration(), context.getEnforcer(), strategy, this);
        return strategy.doExecuteExplorationStep(knowledge, false);
    }

    @Override
    protected ExplorationStrategy createStrategyOnExhaustion(StepKnowledge knowledge) {
        return FixAndCombineAllOthers.create(knowledge, configuration);
    }

    @Override
    public OptimizationInstructions executeIteration(StepKnowledge knowledge) {
        // Both lists come from the iteration at the current index, which must lie within the
        // iteration list or get throws.
        return new DefaultOptimizationInstructions(getInstructionsForPlacementTransformation(knowledge.getPlacements(), iterations.get(iteration).getActive(), iterations.get(iteration).getPassive()));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof FixAndCombineAllOthers))
            return false;
        FixAndCombineAllOthers other = (FixAndCombineAllOthers) o;
        return context.equals(other.context)
                && configuration.equals(other.configuration)
                && currentStep == other.currentStep
                && iteration == other.iteration
                && iterations.equals(other.iterations)
                && nodes.equals(other.nodes);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
