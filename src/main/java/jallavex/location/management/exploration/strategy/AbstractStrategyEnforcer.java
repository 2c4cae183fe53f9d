/*
 * Drives location exploration for one node across optimization iterations by holding the current
 * ExplorationStrategy and asking it for one decision per step. Each executeStrategyStep call
 * advances the step counter and gathers a StepKnowledge from the ranking, the group view, the
 * latencies and the history. The first call installs the subclass's base strategy. The resulting
 * decision can replace the strategy, and it is recorded in the history before its instructions are
 * returned. getState and installState move the step counter, strategy and history as one snapshot.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.management.exploration.DefaultExplorationHistoryStorage;
import jallavex.location.management.exploration.ExplorationDecision;
import jallavex.location.management.exploration.ExplorationPlacements;
import jallavex.location.management.exploration.ExplorationState;
import jallavex.location.management.exploration.OptimizationInstructions;
import jallavex.location.management.exploration.StepKnowledge;
import jallavex.location.placements.ranking.CoordinatedPlacementRanking;
import jallavex.location.storage.ExplorationLatencies;

import de.evrevo.util.log.AspectLogger;

public abstract class AbstractStrategyEnforcer implements StrategyEnforcer {

    protected final AspectLogger logger;
    protected final NodeIdentifier self;
    protected final LocationOptimizationConfiguration configuration;
    /**
     * Keeps past decisions, limited to the configured ranking history size; each step's knowledge
     * carries it, and every decision is stored into it.
     */
    protected final DefaultExplorationHistoryStorage historyStorage;

    /**
     * Null until the first step; afterwards replaced whenever a decision names a next strategy.
     */
    protected ExplorationStrategy explorationStrategy;
    protected int explorationStep;

    public AbstractStrategyEnforcer(NodeIdentifier self,
                                    LocationOptimizationConfiguration configuration) {
        this.self = self;
        this.logger = AspectLogger.getOptimizationLogger(self, getClass());
        this.configuration = configuration;
        this.historyStorage = new DefaultExplorationHistoryStorage(
                self,
                configuration.getRankingHistorySize(),
                explorationStep);
        // Starts at -1 so that the first step's increment makes step 0.
        this.explorationStep = -1;
        logger.info("Created {} on {}.", this.getClass().getSimpleName(), self);
    }

    /**
     * Subclasses pick the strategy used on the very first step, built from that step's knowledge.
     */
    protected abstract ExplorationStrategy getBaseStrategy(StepKnowledge knowledge,
                                                           StrategyConfiguration configuration);

    @Override
    public OptimizationInstructions executeStrategyStep(final int optimizationIteration,
                                                        final ReplicaGroupManager groupManager,
                                                        final StrategyConfiguration configuration,
                                                        final CoordinatedPlacementRanking ranking,
                                                        final ExplorationLatencies latencies) {

        // The step counter advances on every call, so step numbers keep increasing across strategy
        // changes.
        explorationStep += 1;
        logger.debug("Execute strategy step {} in optimization iteration {}.",
                explorationStep, optimizationIteration);

        // Collect step knowledge.
        StrategyContext context = explorationStrategy != null ?
                explorationStrategy.getContext()
                : new StrategyContext.Builder(self, explorationStep, 0)
                .build();

        StepKnowledge knowledge = new StepKnowledge.Builder(
                self, optimizationIteration, explorationStep,
                context, explorationStrategy,
                latencies, ranking,
                new ExplorationPlacements.Builder(
                        ranking.getBestPlacement(),
                        groupManager.getCurrentView().getPlacement(),
                        groupManager.getCurrentView().getActivePlacement(),
                        groupManager.getCurrentView().getPassivePlacement(),
                        groupManager.getCurrentView().getAvailablePlacement()
                                .getLocatedNodes())
                        .build(),
                historyStorage)
                .build();

        // If no strategy is present; start with base strategy.
        if (explorationStrategy == null) {
            // initialize strategy
            explorationStrategy = getBaseStrategy(knowledge, configuration);
            // update step knowledge
            knowledge = new StepKnowledge.Builder(knowledge)
                    .withStrategy(explorationStrategy)
                    .build();
        }

        ExplorationDecision decision = executeStrategyStep(knowledge);
        // The decision is stored before its instructions are returned, so the history includes the
        // step whose instructions are being handed out.
        historyStorage.store(decision);

        return decision.getInstructions();
    }

    /**
     * Runs one step on the current strategy and logs the decision. If the decision names a next
     * strategy, that strategy becomes current, so the following step runs on it.
     */
    public ExplorationDecision executeStrategyStep(StepKnowledge knowledge) {
        ExplorationDecision decision =
                explorationStrategy.executeExplorationStep(knowledge);
        logDecision(decision, knowledge);
        logger.info("Strategy {} decided location exploration: {}",
                explorationStrategy, decision);
        if (decision.getNextStrategy() != null) {
            explorationStrategy = decision.getNextStrategy();
        }
        return decision;
    }

    /**
     * Writes the compact digest to the aspect log, keyed by optimization iteration and node, and
     * the full decision to the regular log.
     */
    protected void logDecision(ExplorationDecision decision, StepKnowledge knowledge) {
        logger.aspectInfo("{} {} DECISION: {}",
                knowledge.getOptimizationIteration(),
                self,
                decision.digest());
        logger.info("New decision: {}", decision);
    }

    /**
     * The factory methods below each log the knowledge they start from and delegate to the named
     * strategy's static create method.
     */
    protected ExplorationStrategy getFixateActiveStrategy(StepKnowledge knowledge,
                                                          StrategyConfiguration configuration) {
        logger.debug("Create {} strategy based on {}.",
                FixAndCombineAllOthers.class.getSimpleName(), knowledge);
        return FixAndCombineAllOthers.create(knowledge, configuration);
    }

    protected ExplorationStrategy getSelectHighestRankStrategy(StepKnowledge knowledge,
                                                               StrategyConfiguration configuration) {
        logger.debug("Create {} strategy based on {}.",
                SelectHighestRank.class.getSimpleName(), knowledge);
        return SelectHighestRank.create(knowledge, configuration);
    }

    protected ExplorationStrategy getMultiBreadthFirstSearchStrategy(StepKnowledge knowledge,
                                                                     StrategyConfiguration configuration) {
        logger.debug("Create {} strategy based on {}.",
                MultiBreadthFirstSearchStrategy.class.getSimpleName(), knowledge);
        return MultiBreadthFirstSearchStrategy.create(knowledge, configuration);
    }

    protected ExplorationStrategy getSelectHighestRankAndFrequencyStrategy(StepKnowledge knowledge,
                                                                           StrategyConfiguration configuration) {
        logger.debug("Create {} strategy based on {}.",
                SelectHighestRankAndFrequency.class.getSimpleName(), knowledge);
        return SelectHighestRankAndFrequency.create(knowledge, configuration);
    }

    /**
     * Captures the step counter, the current strategy and the history state together so that
     * another enforcer can resume from them.
     */
    @Override
    public ExplorationState getState() {
        return new ExplorationState(self, explorationStep, explorationStrategy,
                historyStorage.getState());
    }

    @Override
    public void installState(ExplorationState state) {
        // Overwrites the local counter, strategy and history, so the next step numbers continue
        // from the installed step.
        this.explorationStep = state.getExplorationStep();
        this.explorationStrategy = state.getStrategy();
        this.historyStorage.installState(state.getHistory());
    }

}
