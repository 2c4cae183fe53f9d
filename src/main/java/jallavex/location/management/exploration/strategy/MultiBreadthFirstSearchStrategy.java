/*
 * Runs a breadth-style exploration over every node that is neither in the target placement nor
 * blocked, stepping through active/passive splits built from the variation factor. Each iteration
 * hands its fixed active and passive lists, together with the target, current, active and passive
 * placements, to a MultiPlacementInstructor that produces the instructions. A new optimum or
 * exhaustion replaces the strategy with a fresh one computed from the latest knowledge. Both of
 * these paths use the create overload without blocked nodes, so the new strategy blocks none.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;
import jallavex.location.management.exploration.DefaultOptimizationInstructions;
import jallavex.location.management.exploration.ExplorationDecision;
import jallavex.location.management.exploration.ExplorationPlacements;
import jallavex.location.management.exploration.OptimizationInstructions;
import jallavex.location.management.exploration.StepKnowledge;
import jallavex.location.management.exploration.instructions.Instruction;
import jallavex.location.management.exploration.instructions.MultiPlacementInstructor;
import jallavex.location.placements.Placements;

import de.evrevo.util.StringUtils;

import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

public class MultiBreadthFirstSearchStrategy extends AbstractExplorationStrategy<ActivePassiveIteration> {

    private static final long serialVersionUID = 9166715793196009470L;

    protected MultiBreadthFirstSearchStrategy(StrategyContext context, StrategyConfiguration configuration, List<LocatedNode> nodes) {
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

    static MultiBreadthFirstSearchStrategy create(StepKnowledge knowledge, StrategyConfiguration configuration) {
        // Delegating with an empty list means no node is blocked, whatever the blocking setting.
        return MultiBreadthFirstSearchStrategy.create(knowledge, configuration, Collections.emptyList());
    }

    static MultiBreadthFirstSearchStrategy create(StepKnowledge knowledge, StrategyConfiguration configuration, List<LocatedNode> blockedNodes) {
        // With blocking disabled, any blocked nodes passed in are ignored, and the candidates are
        // simply all nodes minus the target.
        if (!configuration.withBlocking)
            blockedNodes = Collections.emptyList();
        List<LocatedNode> allNodes = knowledge.getPlacements().getAllNodes();
        // Candidates exclude the target placement's members and any blocked nodes. Recomputing this on every create
        // keeps the candidates in step with the latest target.
        List<LocatedNode> allWithoutTarget = Placements.removeNodes(Placements.removeNodes(allNodes, blockedNodes), knowledge.getPlacements().getTargetPlacement().getLocatedNodes());
        LoggerFactory.getLogger(MultiBreadthFirstSearchStrategy.class).debug("Creating new iterations for {} with nodes [{}], target [{}], allWithoutTarget [{}]", MultiBreadthFirstSearchStrategy.class.getSimpleName(), StringUtils.shortLocatedNodeList(allNodes), StringUtils.shortLocatedNodeList(knowledge.getPlacements().getTargetPlacement().getLocatedNodes()), StringUtils.shortLocatedNodeList(allWithoutTarget));
        // With nodes A to E, target {A, B} and blocked {C}, blocking on yields candidates D and E,
        // while blocking off yields C, D and E.
        return new MultiBreadthFirstSearchStrategy(knowledge.getContext(), configuration, allWithoutTarget);
    }

    @Override
    public ExplorationDecision onNewOptimum(StepKnowledge knowledge) {
        logger.info("New optimum found in {}.", this.toString());
        ExplorationStrategy strategy = MultiBreadthFirstSearchStrategy.create(knowledge, configuration);
        logger.info("Implement and execute new strategy {}.", strategy.toString());
        logger.aspectInfo("{} {} NEW OPTIMUM: {}", knowledge.getOptimizationIteration(), context.getEnforcer(), knowledge.getPlacements().getTargetPlacement());
        // Passing true signals that this first step follows a new optimum.
        return strategy.doExecuteExplorationStep(knowledge, true);
    }

    @Override
    protected ExplorationStrategy createStrategyOnExhaustion(StepKnowledge knowledge) {
        return MultiBreadthFirstSearchStrategy.create(knowledge, configuration);
    }

    @Override
    protected List<Instruction> getInstructionsForPlacementTransformation(ExplorationPlacements placements, List<LocatedNode> fixedActive, List<LocatedNode> fixedPassive) {
        // Replaces the inherited instruction builder, so all four placements plus the fixed lists
        // shape the result in a single instructor call.
        return new MultiPlacementInstructor(context.getEnforcer(), placements.getTargetPlacement(), placements.getCurrentPlacement(), placements.getActivePlacement(), placements.getPassivePlacement(), fixedActive, fixedPassive).getInstructions();
    }

    @Override
    public OptimizationInstructions executeIteration(StepKnowledge knowledge) {
        logger.debug("Ranking {}", knowledge.getRanking());
        // Active and passive lists are read from the iteration at the current index, which must
        // lie within the iteration list.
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
        if (!(o instanceof MultiBreadthFirstSearchStrategy))
            return false;
        MultiBreadthFirstSearchStrategy other = (MultiBreadthFirstSearchStrategy) o;
        // Equality covers context, step and iteration counters, the iteration list and the
        // candidate nodes.
        return context.equals(other.context)
                && currentStep == other.currentStep
                && iteration == other.iteration
                && iterations.equals(other.iterations)
                && nodes.equals(other.nodes);
    }
}
