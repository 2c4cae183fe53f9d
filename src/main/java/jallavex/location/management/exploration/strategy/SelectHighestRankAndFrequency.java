/*
 * Works like the rank-only strategy, fixing the best-ranked placed nodes as active and iterating
 * over the other non-target nodes. On exhaustion, though, it can switch the active set to nodes
 * chosen from the scores of past decisions. The switch needs enough strategies since the last
 * optimum and enough scored nodes, and the top-scored nodes must lie within a latency bound taken
 * from the ranking; the switch then resets the strategy counter in the context. Otherwise, and
 * after a new optimum or a ranking change, a fresh instance is built through create and its step
 * runs at once.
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

public class SelectHighestRankAndFrequency
        extends AbstractExplorationStrategy<ActivePassiveIteration>
{
    private static final long serialVersionUID = 9166715793196009470L;

    /**
     * The builder splits activeNodes and remainingNodes into iterations by the variation factor,
     * and nodes is the full pool handed to the superclass.
     */
    protected SelectHighestRankAndFrequency(final StrategyContext context,
                                            final StrategyConfiguration configuration,
                                            final List<LocatedNode> nodes,
                                            final List<LocatedNode> activeNodes,
                                            final List<LocatedNode> remainingNodes)
    {
        super(context, configuration, nodes, new ActivePassiveIteration.Builder(
                configuration.getVariationFactor(), nodes).buildIterations(activeNodes, remainingNodes));
    }

    static SelectHighestRankAndFrequency create(final StepKnowledge knowledge,
                                                final StrategyConfiguration configuration)
    {
        return create(knowledge, configuration, Collections.emptyList());
    }

    /**
     * Uses the same list derivation as the rank-only create, except that blocked nodes are removed
     * here whatever the configuration says. Example: all {A,B,C,D}, target {A}, best {B} and
     * blocked {C} give nodes {B,C,D}, active {B} and remaining {D}.
     */
    static SelectHighestRankAndFrequency create(final StepKnowledge knowledge,
                                                final StrategyConfiguration configuration,
                                                final List<LocatedNode> blockedNodes)
    {
        List<LocatedNode> allNodes = knowledge.getPlacements().getAllNodes();
        final List<LocatedNode> allWithoutTarget = Placements.removeNodes(
                allNodes, knowledge.getPlacements().getTargetPlacement().getLocatedNodes());

        List<LocatedNode> bestRemainingPlaced =
                Placements.getBestRemaningPlacedNodesByRank(knowledge.getRanking(),
                        knowledge.getPlacements().getCurrentPlacement(),
                        knowledge.getPlacements().getTargetPlacement(),
                        configuration.getVariationFactor());

        final List<LocatedNode> remaining =
                Placements.removeNodes(Placements.removeNodes(allWithoutTarget, bestRemainingPlaced), blockedNodes);

        LoggerFactory.getLogger(SelectHighestRankAndFrequency.class).debug(
                "Creating new iterations for {} with nodes [{}], " +
                        "target [{}], allWithoutTarget [{}], bestPlaced [{}], remaining [{}]",
                SelectHighestRankAndFrequency.class.getSimpleName(),
                StringUtils.shortLocatedNodeList(allNodes),
                StringUtils.shortLocatedNodeList(knowledge.getPlacements().getTargetPlacement().getLocatedNodes()),
                StringUtils.shortLocatedNodeList(allWithoutTarget),
                StringUtils.shortLocatedNodeList(bestRemainingPlaced),
                StringUtils.shortLocatedNodeList(remaining));

        return new SelectHighestRankAndFrequency(knowledge.getContext(),
                configuration,
                allWithoutTarget,
                bestRemainingPlaced,
                remaining);
    }

    /**
     * Replaces this instance with a fresh strategy built without blocked nodes and runs its step
     * with the flag true.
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
     * Returns either an adjusted instance built from past-decision scores or a fallback from
     * create. On the adjusted path the knowledge parameter is reassigned, so the new instance gets
     * a context whose strategy counter is 0.
     */
    @Override
    protected ExplorationStrategy createStrategyOnExhaustion(StepKnowledge knowledge)
    {
        List<LocatedNode> allWithoutTarget =
                Placements.removeNodes(
                        knowledge.getPlacements().getAllNodes(),
                        knowledge.getPlacements().getTargetPlacement());

        // One past decision is requested per iteration of this strategy; for example, four
        // iterations read four decisions.
        logger.aspectInfo("Generating scores from {} past decisions.", iterations.size());

        // get all past decisions
        List<ExplorationDecision> pastDecisions =
                knowledge.getHistoryProvider().getDecisions(iterations.size());

        // create a score with highest impact on performance
        NodeScore score =
                new NodeScore(
                        context.getEnforcer(),
                        Placements.removeNodes(
                                knowledge.getPlacements().getAllNodes(),
                                knowledge.getPlacements().getTargetPlacement()),
                        pastDecisions);

        // Adjustment needs strategiesSinceLastOptimum to reach adjustmentTrigger and at least
        // twice variationFactor scored nodes; the size check keeps the subList below in bounds.
        // Example: variationFactor 3 needs six scored nodes, and the first six from
        // getNodesByScore are examined.
        logger.aspectInfo(score.toString());

        // check if adjustment is necessary
        if (knowledge.getContext().getStrategiesSinceLastOptimum() >= configuration.getAdjustmentTrigger()
                && score.size() >= configuration.getVariationFactor() * 2)
        {
            // get location service nodes with lowest latency by score
            final List<ScoredNode> expeditionNodes = score.getNodesByScore()
                    .subList(0, configuration.getVariationFactor() * 2);

            // check if nodes in latency range
            int expeditionThreshold = knowledge.getRanking().getAgreementLatency(0)
                    + (int) (knowledge.getRanking().getAgreementLatency(0)
                    * configuration.getAdjustmentThreshold());

            // The threshold is the latency of ranking agreement 0 plus adjustmentThreshold times
            // that latency, with the product truncated to int. Example: latency 120 and threshold
            // 0.25 give 120 + 30 = 150.
            boolean areInsideExpeditionRange = true;

            for (ScoredNode node : expeditionNodes)
            {
                // One node above the threshold cancels the adjustment; a node exactly at the
                // threshold still counts as inside.
                if (node.getNode().getRankingAgreementLatency() > expeditionThreshold)
                {
                    areInsideExpeditionRange = false;
                    break;
                }
            }

            // Every examined node is within range, so the active set is rebuilt from scores
            // instead of from the ranking.
            if (areInsideExpeditionRange)
            {
                // transform to Located Node list
                final List<LocatedNode> expeditionLocatedNodes = Placements.transform(expeditionNodes);

                // get current best placement
                final NodeScore bestPlacementScores = new NodeScore(
                        context.getEnforcer(),
                        Placements.removeNodes(knowledge.getPlacements().getAllNodes(),
                                knowledge.getPlacements().getTargetPlacement()),
                        pastDecisions);

                // The first variationFactor entries of the reversed score order become the fixed
                // active set. The earlier check on twice that count guarantees there are enough of
                // them.
                final List<LocatedNode> activeNodes =
                        Placements.transform(bestPlacementScores
                                .getReversedNodesByScore()
                                .subList(0, configuration.getVariationFactor()));

                // reset the number of strategies since the last optimum; no nodes are blocked
                knowledge = new StepKnowledge.Builder(knowledge)
                        .withContext(new StrategyContext.Builder(context).withStrategiesSinceLastOptimum(0).build())
                        .build();

                // add the remaining nodes
                final List<LocatedNode> remainingNodes =
                        Placements.removeNodes(allWithoutTarget, activeNodes);

                // The scored active nodes become the fixed active set and every other non-target node
                // becomes remaining. The strategy counter in the context was reset to 0, so the
                // trigger must be reached again before the next adjustment.
                return new SelectHighestRankAndFrequency(
                        knowledge.getContext(),
                        configuration,
                        allWithoutTarget,
                        activeNodes,
                        remainingNodes);
            }
        }

        // This is the fallback when the trigger, the node count or the latency range fails. It
        // returns a fresh strategy with no blocked nodes and leaves the context counter as it is.
        return create(knowledge, configuration);
    }

    /**
     * Uses the same ranking check as the rank-only strategy. When isSubset reports false, a
     * replacement is created with the active nodes outside the best set as blocked and run with
     * the flag false; otherwise the current iteration is applied.
     */
    @Override
    protected ExplorationDecision applyStrategy(final StepKnowledge knowledge)
    {
        List<LocatedNode> bestPlaced = Placements.getBestRemaningPlacedNodesByRank(knowledge.getRanking(),
                knowledge.getPlacements().getCurrentPlacement(),
                knowledge.getPlacements().getTargetPlacement(),
                configuration.getVariationFactor());

        // A null current iteration is reported with an IllegalStateException rather than a
        // decision.
        final ActivePassiveIteration iteration = currentIteration();
        if (iteration == null)
        {
            throw new IllegalStateException(String.format(
                    "No iteration found for %s.", toString()));
        }

        logger.debug(
                "Applying strategy and check if current fixed active [{}] contains all best performing nodes [{}].",
                StringUtils.shortLocatedNodeList(iteration.active),
                StringUtils.shortLocatedNodeList(bestPlaced));

        if (!Placements.isSubset(iteration.active, bestPlaced))
        {
            logger.info(
                    "There are potentially better performing nodes [{}], " +
                            "which are not on current fixed active [{}].",
                    StringUtils.shortLocatedNodeList(bestPlaced),
                    StringUtils.shortLocatedNodeList(iteration.active));

            ExplorationStrategy strategy = create(knowledge,
                    configuration,
                    Placements.removeNodes(iteration.active, bestPlaced));

            logger.info("Implement and execute new strategy {}.", strategy.toString());
            logger.aspectInfo("{} {} STRATEGY REPLACED: New: {}, Current: {}",
                    knowledge.getOptimizationIteration(),
                    context.getEnforcer(),
                    strategy,
                    this);
            return strategy.doExecuteExplorationStep(knowledge, false);
        }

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
     * Turns the active and passive lists at index iteration into transformation instructions
     * against the current placements; an index outside iterations makes get throw.
     */
    @Override
    public OptimizationInstructions executeIteration(final StepKnowledge knowledge)
    {
        logger.debug("Ranking {}", knowledge.getRanking());
        return new DefaultOptimizationInstructions(
                getInstructionsForPlacementTransformation(
                        knowledge.getPlacements(),
                        this.iterations.get(this.iteration).getActive(),
                        this.iterations.get(this.iteration).getPassive()));
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * Compares context, current step, iteration index, iteration list and node pool, leaving the
     * configuration out.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof SelectHighestRankAndFrequency))
        {
            return false;
        }

        SelectHighestRankAndFrequency other = (SelectHighestRankAndFrequency) o;

        return context.equals(other.context)
                && currentStep == other.currentStep
                && iteration == other.iteration
                && iterations.equals(other.iterations)
                && nodes.equals(other.nodes);
    }
}
