/*
 * Holds the shared per-step control flow of an exploration strategy that walks through a fixed
 * list of iterations, one per exploration step. Each call to doExecuteExplorationStep advances the
 * iteration counter and then does one of three things. If the active placement has left the target
 * placement, a subclass handles the new optimum. If every iteration has been used, a subclass
 * creates a replacement strategy, which takes over the step. Otherwise the current iteration is
 * turned into optimization instructions. Subclasses supply the iteration type D, the iteration
 * list and the three abstract hooks; PlacementInstructor turns placements into instructions.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;
import jallavex.location.management.exploration.ExplorationDecision;
import jallavex.location.management.exploration.ExplorationPlacements;
import jallavex.location.management.exploration.ExplorationStepResult;
import jallavex.location.management.exploration.OptimizationInstructions;
import jallavex.location.management.exploration.StepKnowledge;
import jallavex.location.management.exploration.instructions.Instruction;
import jallavex.location.management.exploration.instructions.PlacementInstructor;
import jallavex.location.placements.CoordinatedPlacement;
import jallavex.location.placements.Placements;

import de.evrevo.util.StringUtils;
import de.evrevo.util.arguments.ObjectArguments;
import de.evrevo.util.log.AspectLogger;

import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractExplorationStrategy<D extends StrategyIteration>
        implements ExplorationStrategy {

    private static final long serialVersionUID = 1395481262415998284L;

    protected final AspectLogger logger;

    /**
     * The context is never modified in place; on exhaustion a modified copy is built with
     * StrategyContext.Builder and handed to the successor strategy.
     */
    protected final StrategyContext context;
    protected final StrategyConfiguration configuration;
    protected final List<LocatedNode> nodes;
    protected final List<D> iterations;
    /**
     * Exploration step number from the last StepKnowledge seen; -1 until the first step runs.
     */
    protected int currentStep;
    /**
     * Index into iterations, advanced on every call to doExecuteExplorationStep, including calls
     * that end in the new-optimum or exhausted branch. The first call brings it from -1 to 0.
     */
    protected int iteration;

    protected AbstractExplorationStrategy(final StrategyContext context,
                                          final StrategyConfiguration configuration,
                                          final List<LocatedNode> nodes,
                                          final List<D> iterations) {
        this.logger = AspectLogger.getExplorationLogger(context.getEnforcer(), getClass());
        this.context = ObjectArguments.objectNotNull(context);
        this.configuration = ObjectArguments.objectNotNull(configuration);
        this.nodes = ObjectArguments.objectNotNull(nodes);
        this.iterations = ObjectArguments.objectNotNull(iterations);
        // Both counters start at -1 so that the first step's increment makes the iteration index
        // 0, the first entry of the list.
        this.currentStep = -1;
        this.iteration = -1;
    }

    @Override
    public ExplorationDecision executeExplorationStep(final StepKnowledge knowledge) {
        // Passes false, so a plain step always checks for a new optimum before using an iteration.
        return doExecuteExplorationStep(knowledge, false);
    }

    @Override
    public ExplorationDecision doExecuteExplorationStep(final StepKnowledge knowledge,
                                                        final boolean afterNewOptimum) {
        currentStep = knowledge.getStep();
        // The index advances before any branch is chosen. With three iterations, calls 1 to 3 use
        // indices 0, 1 and 2, and the fourth call reaches index 3 and triggers exhaustion.
        iteration += 1;

        // Step numbers must not be negative; a negative value stops the step with an
        // IllegalStateException.
        if (currentStep < 0) {
            logger.error("Strategy step of {} must be positive!", toString());
            throw new IllegalStateException(String.format("Strategy step of %s must be positive!",
                    toString()));
        }
        // The index can only be negative here if the counter wrapped around past
        // Integer.MAX_VALUE.
        if (iteration < 0) {
            logger.error("Strategy iteration of {} must be positive!", toString());
            throw new IllegalStateException(String.format("Strategy iteration of %s must be positive!",
                    toString()));
        }

        logger.info("Executing iteration of {}.", toString());

        // When afterNewOptimum is true the optimum check is skipped, so the call goes straight to
        // the exhaustion check or to applying an iteration. The new-optimum check takes precedence
        // over exhaustion.
        if (!afterNewOptimum && foundNewOptimum(knowledge)) {
            return onNewOptimum(knowledge);
        } else if (iteration >= iterations.size()) {
            return onStrategyExhausted(knowledge);
        }

        if (afterNewOptimum) {
            logger.info("No new optimum found. Applying exploration strategy {}.", toString());
        } else {
            logger.info("Applying exploration strategy {}.", toString());
        }
        return applyStrategy(knowledge);
    }

    /**
     * Builds the instructions that move the group from its current placement towards the target
     * placement, using the enforcer taken from the context. Nodes in the fixed lists are passed to
     * PlacementInstructor along with the four placements.
     */
    public List<Instruction> getInstructions(CoordinatedPlacement targetPlacement,
                                             CoordinatedPlacement currentPlacement,
                                             CoordinatedPlacement activePlacement,
                                             CoordinatedPlacement passivePlacement,
                                             List<LocatedNode> fixedActive,
                                             List<LocatedNode> fixedPassive) {
        return new PlacementInstructor(context.getEnforcer(),
                targetPlacement,
                currentPlacement,
                activePlacement,
                passivePlacement,
                fixedActive,
                fixedPassive).getInstructions();
    }

    /**
     * Called when foundNewOptimum reports true on a step where afterNewOptimum is false; the
     * subclass decides the resulting ExplorationDecision.
     */
    protected abstract ExplorationDecision onNewOptimum(StepKnowledge knowledge);

    /**
     * Runs once the index has passed the last iteration. It rebuilds the knowledge with a context
     * whose strategiesSinceLastOptimum is one higher, creates the successor through
     * createStrategyOnExhaustion, and lets the successor run this same step. The successor's
     * decision is returned as this strategy's result.
     */
    protected ExplorationDecision onStrategyExhausted(StepKnowledge knowledge) {
        logger.info("Strategy exhausted in {}. Restarting strategy.", toString());
        // last strategy was exhausted but no new optimum was found
        knowledge = new StepKnowledge.Builder(knowledge)
                .withContext(new StrategyContext.Builder(context)
                                .withStrategiesSinceLastOptimum(context.getStrategiesSinceLastOptimum() + 1)
                                .build())
                .build();
        final ExplorationStrategy strategy = createStrategyOnExhaustion(knowledge);
        logger.info("Implement and execute new strategy {}.", strategy.toString());
        logger.aspectInfo("{} {} STRATEGY EXHAUSTED: New: {}, Current: {}",
                knowledge.getOptimizationIteration(), context.getEnforcer(), strategy, this);
        // False means the successor also checks for a new optimum before using its own first
        // iteration.
        return strategy.doExecuteExplorationStep(knowledge, false);
    }

    protected abstract ExplorationStrategy createStrategyOnExhaustion(StepKnowledge knowledge);

    /**
     * Packs the instructions from executeIteration into a STRATEGY_APPLIED decision, along with
     * the step, ranking, placements and strategy from the knowledge and this strategy instance.
     */
    protected ExplorationDecision applyStrategy(StepKnowledge knowledge) {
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
     * Subclasses turn the current iteration into instructions; by this point the index lies within
     * the iteration list.
     */
    protected abstract OptimizationInstructions executeIteration(StepKnowledge knowledge);

    /**
     * Same as getInstructions, but takes the four placements from one ExplorationPlacements
     * bundle.
     */
    protected List<Instruction> getInstructionsForPlacementTransformation(ExplorationPlacements placements,
                                                                          List<LocatedNode> fixedActive,
                                                                          List<LocatedNode> fixedPassive) {
        return new PlacementInstructor(context.getEnforcer(),
                placements.getTargetPlacement(),
                placements.getCurrentPlacement(),
                placements.getActivePlacement(),
                placements.getPassivePlacement(),
                fixedActive,
                fixedPassive).getInstructions();
    }

    /**
     * True when Placements.isContained reports that the active placement is not contained in the
     * target placement.
     */
    protected boolean foundNewOptimum(StepKnowledge knowledge) {
        return !Placements.isContained(knowledge.getPlacements().getActivePlacement(),
                knowledge.getPlacements().getTargetPlacement());
    }

    @Override
    public StrategyContext getContext() {
        return context;
    }

    @Override
    public int getCurrentStep() {
        return currentStep;
    }

    @Override
    public int getIteration() {
        return iteration;
    }

    @Override
    public List<LocatedNode> getNodes() {
        return nodes;
    }

    public List<D> getIterations() {
        return iterations;
    }

    /**
     * Returns null before the first step (index -1) and after exhaustion (index at or past the
     * list size). It never throws for an out-of-range index.
     */
    public D currentIteration() {
        if (iteration >= 0 && iteration < iterations.size()) {
            return iterations.get(iteration);
        }
        return null;
    }

    /**
     * Combines context, step, iteration index and nodes with the 17/37 scheme, the same fields
     * that equals compares. The iteration list does not take part.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + context.hashCode();
        result = 37 * result + currentStep;
        result = 37 * result + iteration;
        result = 37 * result + nodes.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Any ExplorationStrategy can be equal to this one, not just instances of the same class,
        // as long as its context, step, index and nodes match.
        if (!(o instanceof ExplorationStrategy)) return false;
        ExplorationStrategy other = (ExplorationStrategy) o;
        return context.equals(other.getContext())
                && currentStep == other.getCurrentStep()
                && iteration == other.getIteration()
                && nodes.equals(other.getNodes());
    }

    /**
     * Joins the iterations with a line break and " - " between entries, so the first entry has no
     * dash prefix.
     */
    public String printIterations() {
        return iterations.stream()
                .map(e -> e.toString())
                .collect(Collectors.joining(String.format("%n - ")));
    }

    public String print() {
        return print(false);
    }

    /**
     * Renders the index, list size and step as "iteration: i/n (step)"; for example, index 1 of 4
     * at step 7 gives "iteration: 1/4 (7)". The iteration list is appended only when
     * withIterations is true.
     */
    public String print(boolean withIterations) {
        return String.format("%s (iteration: %d/%d (%d), %s, nodes: %s%s)",
                getClass().getSimpleName(),
                iteration,
                iterations.size(),
                currentStep,
                context.toString(),
                StringUtils.shortLocatedNodeList(nodes),
                withIterations ? ", iterations: " + printIterations() : "");
    }

    @Override
    public String toString() {
        // The simple class name is printed directly followed by the iteration index with no
        // separator. The index is -1 before the first step.
        return String.format("%s%d (%d iterations, %d nodes, iteration: %s, lastOptimumBefore: %d)",
                getClass().getSimpleName(), iteration, iterations.size(), nodes.size(),
                printIteration(),
                context.getStrategiesSinceLastOptimum());
    }

    /**
     * Falls back to "current: <index>" whenever currentIteration returns null, which happens
     * before the first step or after exhaustion.
     */
    protected String printIteration() {
        if (currentIteration() == null) {
            return String.format("current: %d", iteration);
        }
        return currentIteration().toString();
    }

}
