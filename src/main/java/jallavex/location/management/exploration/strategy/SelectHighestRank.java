/*
 * Implements an exploration strategy that fixes the best-ranked placed nodes as the active set and
 * iterates over the other non-target nodes, using ActivePassiveIteration objects built in the
 * constructor. The static create methods derive the node lists from a StepKnowledge snapshot.
 * onNewOptimum, applyStrategy and createStrategyOnExhaustion either keep the current iteration or
 * build a fresh instance through create and run its step at once. Each replacement reuses the
 * StrategyConfiguration, and executeIteration turns the current iteration's active and passive
 * lists into placement instructions.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;
import jallavex.location.management.exploration.DefaultOptimizationInstructions;
import jallavex.location.management.exploration.ExplorationDecision;
import jallavex.location.management.exploration.ExplorationStepResult;
import jallavex.location.management.exploration.OptimizationInstructions;
import jallavex.location.management.exploration.StepKnowledge;
import jallavex.location.placements.Placements;

import de.evrevo.util.StringUtils;

import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

public class SelectHighestRank
        extends AbstractExplorationStrategy<ActivePassiveIteration>
{
    private static final long serialVersionUID = 9166715793196009470L;

    /**
     * Instances come from create, which supplies the three lists. nodes is the pool passed to the
     * superclass, and the builder splits activeNodes and remainingNodes into iterations using the
     * variation factor.
     */
    protected SelectHighestRank(final StrategyContext context,
                                final StrategyConfiguration configuration,
                                final List<LocatedNode> nodes,
                                final List<LocatedNode> activeNodes,
                                final List<LocatedNode> remainingNodes)
    {
        super(context, configuration, nodes,
                new ActivePassiveIteration.Builder(configuration.getVariationFactor(), nodes).buildIterations(activeNodes, remainingNodes));
    }

    static SelectHighestRank create(final StepKnowledge knowledge,
                                    final StrategyConfiguration configuration)
    {
        return create(knowledge, configuration, Collections.emptyList());
    }

    /**
     * Builds a strategy from the current placements. Target nodes are removed from all nodes, the
     * ranking picks the best remaining placed nodes as the fixed active set, and the rest, minus
     * blocked nodes, becomes the pool to vary. Example: all {A,B,C,D,E}, target {A}, best {B,C}
     * and blocked {D} give nodes {B,C,D,E}, active {B,C} and remaining {E}.
     */
    static SelectHighestRank create(final StepKnowledge knowledge,
                                    final StrategyConfiguration configuration,
                                    List<LocatedNode> blockedNodes)
    {
        // With withBlocking false, the blocked list handed in by applyStrategy has no effect.
        if (!configuration.withBlocking)
        {
            blockedNodes = Collections.emptyList();
        }

        List<LocatedNode> allNodes = knowledge.getPlacements().getAllNodes();
        final List<LocatedNode> allWithoutTarget =
                Placements.removeNodes(
                        allNodes,
                        knowledge.getPlacements().getTargetPlacement().getLocatedNodes());

        List<LocatedNode> bestRemainingPlaced =
                Placements.getBestRemaningPlacedNodesByRank(knowledge.getRanking(),
                        knowledge.getPlacements().getCurrentPlacement(),
                        knowledge.getPlacements().getTargetPlacement(),
                        configuration.getVariationFactor());

        // Blocked nodes leave only the remaining pool; they stay in allWithoutTarget, which
        // becomes the strategy's node list.
        final List<LocatedNode> remaining =
                Placements.removeNodes(Placements.removeNodes(allWithoutTarget, bestRemainingPlaced), blockedNodes);

        LoggerFactory.getLogger(SelectHighestRank.class).debug(
                "Creating new iterations for {} with nodes [{}], target [{}], allWithoutTarget [{}], bestPlaced [{}], remaining [{}]",
                SelectHighestRank.class.getSimpleName(),
                StringUtils.shortLocatedNodeList(allNodes),
                StringUtils.shortLocatedNodeList(knowledge.getPlacements().getTargetPlacement().getLocatedNodes()),
                StringUtils.shortLocatedNodeList(allWithoutTarget),
                StringUtils.shortLocatedNodeList(bestRemainingPlaced),
                StringUtils.shortLocatedNodeList(remaining));

        return new SelectHighestRank(knowledge.getContext(),
                configuration,
                allWithoutTarget,
                bestRemainingPlaced,
                remaining);
    }

    /**
     * This instance is discarded. A new strategy is built from the knowledge holding the new
     * optimum, with no blocked nodes, and its step runs at once with the flag true.
     */
    @Override
    public ExplorationDecision onNewOptimum(final StepKnowledge knowledge)
    {
        // create new strategy and ignore that present strategy is discarded
        logger.info("New optimum found in {}.", toString());

        ExplorationStrategy strategy = create(knowledge, configuration);

        logger.info("Implement and execute new strategy {}.", strategy.toString());
        logger.aspectInfo("{} {} NEW OPTIMUM: {}",
                knowledge.getOptimizationIteration(),
                context.getEnforcer(),
                knowledge.getPlacements().getTargetPlacement());
        return strategy.doExecuteExplorationStep(knowledge, true);
    }

    /**
     * Runs when this strategy's iterations are used up. Both paths return a fresh strategy from
     * create, so the NodeScore built here only feeds the log.
     */
    @Override
    protected ExplorationStrategy createStrategyOnExhaustion(final StepKnowledge knowledge)
    {
        List<LocatedNode> allWithoutTarget =
                Placements.removeNodes(knowledge.getPlacements().getAllNodes(),
                        knowledge.getPlacements().getTargetPlacement());

        logger.aspectInfo("Generating scores from {} past decisions.", iterations.size());

        // get all past decisions
        if (iterations.size() > knowledge.getHistoryProvider().getSize())
        {
            // The history provider is asked for one decision per iteration; if it holds fewer, no
            // score is built and the strategy is simply recreated.
            logger.error(
                    "Cannot get {} from storage with {} decisions!",
                    iterations.size(),
                    knowledge.getHistoryProvider()
            );

            return create(knowledge, configuration);
        }

        List<ExplorationDecision> pastDecisions =
                knowledge.getHistoryProvider().getDecisions(iterations.size());

        // create a score with largest impact on performance
        NodeScore score =
                new NodeScore(context.getEnforcer(),
                        Placements.removeNodes(knowledge.getPlacements().getAllNodes(),
                                knowledge.getPlacements().getTargetPlacement()),
                        pastDecisions);

        logger.aspectInfo(score.toString());

        return create(knowledge, configuration);
    }

    /**
     * Before each step, this checks whether the ranking still agrees with the fixed active set.
     * The best remaining placed nodes are recomputed with the same variation factor that create
     * uses.
     */
    @Override
    protected ExplorationDecision applyStrategy(final StepKnowledge knowledge)
    {
        List<LocatedNode> bestPlaced = Placements.getBestRemaningPlacedNodesByRank(knowledge.getRanking(),
                knowledge.getPlacements().getCurrentPlacement(),
                knowledge.getPlacements().getTargetPlacement(),
                configuration.getVariationFactor());

        final ActivePassiveIteration iteration = currentIteration();
        // A null current iteration stops the step with an IllegalStateException instead of
        // producing a decision.
        if (iteration == null)
        {
            throw new IllegalStateException(String.format(
                    "No iteration found for %s.", toString()));
        }

        logger.debug(
                "Applying strategy and check if current fixed active [{}] contains all best performing nodes [{}].",
                StringUtils.shortLocatedNodeList(iteration.active),
                StringUtils.shortLocatedNodeList(bestPlaced));

        // When isSubset reports false for the active set against the new best nodes, this strategy
        // is replaced. The active nodes outside the best set are passed as blocked, and the
        // replacement's step runs with the flag false.
        if (!Placements.isSubset(iteration.active, bestPlaced))
        {
            logger.info(
                    "There are potentially better performing nodes [{}], " +
                            "which are not on current fixed active [{}].",
                    StringUtils.shortLocatedNodeList(bestPlaced),
                    StringUtils.shortLocatedNodeList(iteration.active));

            ExplorationStrategy strategy =
                    create(knowledge,
                            configuration,
                            Placements.removeNodes(iteration.active,
                                                   bestPlaced));

            logger.info("Implement and execute new strategy {}.", strategy.toString());
            logger.aspectInfo("{} {} STRATEGY REPLACED: New: {}, Current: {}",
                    knowledge.getOptimizationIteration(),
                    context.getEnforcer(),
                    strategy,
                    this);
            return strategy.doExecuteExplorationStep(knowledge, false);
        }

        // The ranking still fits, so the current iteration is applied and reported as
        // STRATEGY_APPLIED.
        return new ExplorationDecision(
                knowledge.getStep(),
                ExplorationStepResult.STRATEGY_APPLIED,
                executeIteration(knowledge),
                knowledge.getRanking(),
                knowledge.getPlacements(),
                knowledge.getStrategy(),
                this);
    }

    /**
     * Builds instructions that move the current placements toward the active and passive nodes at
     * index iteration; an index outside iterations makes get throw.
     */
    @Override
    public OptimizationInstructions executeIteration(final StepKnowledge knowledge)
    {
        logger.debug("Ranking {}", knowledge.getRanking());
        return new DefaultOptimizationInstructions(
                getInstructionsForPlacementTransformation(
                        knowledge.getPlacements(),
                        this.iterations.get(this.iteration).getActive(),
                        this.iterations.get(this.iteration).getPassive()
                )
        );
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * Equality covers context, current step, iteration index, iteration list and node pool;
     * configuration is not compared.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof SelectHighestRank))
        {
            return false;
        }

        SelectHighestRank other = (SelectHighestRank) o;

        return context.equals(other.context)
                && currentStep == other.currentStep
                && iteration == other.iteration
                && iterations.equals(other.iterations)
                && nodes.equals(other.nodes);
    }
}
