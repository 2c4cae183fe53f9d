/*
 * Gathers what one exploration step works with into one object built through its nested Builder:
 * the optimization iteration, step number, strategy context and strategy, latencies, ranking,
 * placements and a history provider. The copying Builder constructor plus with-methods derive the
 * knowledge for a following step by changing only what differs. No equals or hashCode is defined,
 * so instances compare by identity. toString dereferences every reference field except the
 * strategy.
 */
package jallavex.location.management.exploration;

import jallavex.identity.NodeIdentifier;
import jallavex.location.management.exploration.strategy.ExplorationStrategy;
import jallavex.location.management.exploration.strategy.StrategyContext;
import jallavex.location.placements.ranking.CoordinatedPlacementRanking;
import jallavex.location.storage.ExplorationLatencies;

import java.io.Serializable;

public class StepKnowledge
	implements Serializable
{
	private static final long serialVersionUID = 1748427442396875792L;
	
	public static class Builder
	{
		protected int optimizationIteration;
		protected int step;
		protected StrategyContext context;
		protected ExplorationStrategy strategy;
		protected ExplorationLatencies latencies;
		protected CoordinatedPlacementRanking ranking;
		protected ExplorationPlacements placements;
		protected ExplorationHistoryProvider historyProvider;
		
		/**
		 * Takes every part at once; the arguments are stored as given, without checks.
		 */
		public Builder(NodeIdentifier self, int optimizationIteration, int step,
				StrategyContext context, ExplorationStrategy strategy, ExplorationLatencies latencies,
				CoordinatedPlacementRanking ranking, ExplorationPlacements placements, ExplorationHistoryProvider historyProvider)
		{
			this.optimizationIteration = optimizationIteration;
			this.step = step;
			this.context = context;
			this.strategy = strategy;
			this.latencies = latencies;
			this.ranking = ranking;
			this.placements = placements;
			this.historyProvider = historyProvider;
		}
		
		/**
		 * Copies references from an existing instance; new Builder(k).withStep(k.getStep() +
		 * 1).build() keeps the ranking, placements and history provider of k for the next step.
		 */
		public Builder(StepKnowledge knowledge)
		{
			this.optimizationIteration = knowledge.optimizationIteration;
			this.step = knowledge.step;
			this.context = knowledge.context;
			this.strategy = knowledge.strategy;
			this.latencies = knowledge.latencies;
			this.ranking = knowledge.ranking;
			this.placements = knowledge.placements;
			this.historyProvider = knowledge.historyProvider;
		}
		
		public Builder withOptimizationIteration(int optimizationIteration)
		{ this.optimizationIteration = optimizationIteration; return this; }

		public Builder withStep(int step)
		{ this.step = step; return this; }
		
		public Builder withContext(StrategyContext context)
		{ this.context = context; return this; }
		
		public Builder withStrategy(ExplorationStrategy strategy)
		{ this.strategy = strategy; return this; }
		
		public Builder withLatencies(ExplorationLatencies latencies)
		{ this.latencies = latencies; return this; }

		public Builder withRanking(CoordinatedPlacementRanking ranking)
		{ this.ranking = ranking; return this; }
		
		public Builder withPlacements(ExplorationPlacements placements)
		{ this.placements = placements; return this; }
		
		public Builder withHistoryProvider(ExplorationHistoryProvider history)
		{ this.historyProvider = history; return this; }
		
		/**
		 * Reads the builder's fields at call time, so one builder can build several instances that
		 * differ by the with-calls made between them.
		 */
		public StepKnowledge build() { return new StepKnowledge(this); }
	}
	
	protected final int optimizationIteration;
	protected final int step;
	protected final ExplorationStrategy strategy;
	protected final StrategyContext context; 
	protected final ExplorationLatencies latencies;
	protected final CoordinatedPlacementRanking ranking;
	protected final ExplorationPlacements placements;
	/**
	 * Typed as the provider interface, which declares only read methods, so a step can read
	 * decisions but not store or install them through this field.
	 */
	protected final ExplorationHistoryProvider historyProvider;
	
	protected StepKnowledge(Builder builder)
	{
		this.optimizationIteration = builder.optimizationIteration;
		this.step = builder.step;
		this.context = builder.context;
		this.strategy = builder.strategy;
		this.latencies = builder.latencies;
		this.ranking = builder.ranking;
		this.placements = builder.placements;
		this.historyProvider = builder.historyProvider;
	}
	
	public int getOptimizationIteration() { return optimizationIteration; }
	public int getStep() { return step; }
	public StrategyContext getContext() { return context; }
	public ExplorationStrategy getStrategy() { return strategy; }
	public ExplorationLatencies getLatencies() { return latencies; }
	public CoordinatedPlacementRanking getRanking() { return ranking; }
	public ExplorationPlacements getPlacements() { return placements; }
	public ExplorationHistoryProvider getHistoryProvider() { return historyProvider; }
	
	@Override
	public String toString()
	{
		// Prints the ranking through its digest and the placements through their multi-line
		// toString wrapped in braces; a null context, latencies, ranking, placements or history
		// provider makes this throw NullPointerException. With the default storage the history
		// part reads like DefaultExplorationHistoryStorage (step: 4, 3 rankings).
		return String.format("%s (step: %d, opt: %d, context: %s, latencies: %s, ranking: %s, placements: {%s}, history: %s)",
				this.getClass().getSimpleName(), step, optimizationIteration,
				context.toString(), latencies.toString(), ranking.digest(),
				placements.toString(), historyProvider.toString());
	}
}
