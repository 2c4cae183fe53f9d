/*
 * Keeps a bounded, step-keyed history of exploration decisions in insertion order and serves it
 * both for reading and for snapshot and restore. store adds or replaces a decision and evicts the
 * oldest entry once the bound is reached, while the read methods list decisions newest first.
 * getState wraps the live map together with the step counter. installState replaces both from such
 * a state, after which getDecision falls back to the newest entry in the map.
 */
package jallavex.location.management.exploration;

import jallavex.identity.NodeIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExplorationHistoryStorage
	implements ExplorationHistoryProvider, ExplorationHistoryStorage
{
	protected final Logger logger;
	protected final NodeIdentifier self;
	
	protected final int rankingHistorySize;
	/**
	 * Keyed by step; iteration follows first insertion, and getDecisions reverses that order to
	 * put the newest first.
	 */
	protected final LinkedHashMap<Integer, ExplorationDecision> decisions;
	protected int explorationStep;
	
	protected transient ExplorationDecision lastDecision;

	
	public DefaultExplorationHistoryStorage(NodeIdentifier self, int rankingHistorySize, int explorationStep)
	{
		this.self = self;
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.rankingHistorySize = rankingHistorySize;
		this.decisions = new LinkedHashMap<>();
		this.explorationStep = explorationStep;
	}
	
	
	@Override
	public ExplorationHistoryState getState()
	{
		// Passes this storage's own map rather than a copy, so later store or installState calls
		// also change the returned state.
		return new ExplorationHistoryState(explorationStep, decisions);
	}
	
	/**
	 * Replaces the current exploration step (member field {@link #explorationStep})
	 * and the ExplorationDecision history (member field {@link #decisions})
	 * with the contents of the passed in state.
	 */
	@Override
	public void installState(ExplorationHistoryState state)
	{
		this.explorationStep = state.getLastStepIndex();
	    this.decisions.clear();
	    this.decisions.putAll(state.getDecisions());
	    this.lastDecision = null;
	}
	
	@Override
	public String toString()
	{
		return String.format("%s (step: %d, %d rankings)",
				this.getClass().getSimpleName(), this.explorationStep, this.decisions.size());
	}
	
	@Override
	public int getSize()
	{
		return this.decisions.size();
	}

	@Override
	public int getMaximumSize()
	{
		return rankingHistorySize;
	}
	
	@Override
	public void store(ExplorationDecision decision)
	{
		if (this.getSize() > this.getMaximumSize())
			throw new IllegalStateException(String.format(
					"%s contains %d decisions, while the maximum possible is %d! ",
					getClass().getSimpleName(), getSize(), getMaximumSize()));
		
		// evict the oldest decision once the history is full
		if (this.getSize() == this.getMaximumSize() && this.getSize() > 0
				&& !this.decisions.containsKey(decision.getStep()))
		{
			int oldestDecision = new ArrayList<>(this.decisions.keySet()).get(0);
			this.decisions.remove(oldestDecision);
		}

		this.decisions.put(decision.getStep(), decision);
		this.lastDecision = decision;
	}
	
	@Override
	public ExplorationDecision getDecision()
	{
		// Before any store or after installState, falls back to the newest decision in the map;
		// on an empty history get(0) throws IndexOutOfBoundsException.
		if (lastDecision == null)
			this.lastDecision = this.getDecisions().get(0);
		
		return this.lastDecision;
	}
	
	@Override
	public boolean hasDecision(int step)
	{
		return this.decisions.containsKey(step);
	}
	
	@Override
	public ExplorationDecision getDecision(int step)
	{
		return this.decisions.get(step);
	}
	
	@Override
	public List<ExplorationDecision> getDecisions()
	{
		List<ExplorationDecision> result = new ArrayList<>(this.decisions.values());
		Collections.reverse(result);
		return result;
	}
	
	@Override
	public List<ExplorationDecision> getDecisions(int size)
	{
		// Throws IndexOutOfBoundsException when size is negative or larger than getSize().
		return this.getDecisions().subList(0, size);
	}
}
