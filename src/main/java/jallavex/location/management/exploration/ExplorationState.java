/*
 * Bundles a node's identifier, its current exploration step and strategy, and its history snapshot
 * into one serializable state. Equality and hashing use the step, strategy and history but leave
 * the provider out, so states from different nodes with the same progress compare equal. The
 * strategy is compared in a way that tolerates null through Objects, and the history directly.
 */
package jallavex.location.management.exploration;

import jallavex.identity.NodeIdentifier;
import jallavex.location.management.exploration.strategy.ExplorationStrategy;

import java.io.Serializable;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplorationState
	implements Serializable
{
	private static final long serialVersionUID = -4238811266289177929L;
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	protected final NodeIdentifier provider;
	protected final int explorationStep;
	protected final ExplorationStrategy strategy;
	protected final ExplorationHistoryState history;
	
	public ExplorationState(NodeIdentifier provider, int explorationStep,
			ExplorationStrategy strategy, ExplorationHistoryState history)
	{
		this.provider = provider;
		// The step is stored independently of history.getLastStepIndex(); nothing here keeps the
		// two in agreement.
		this.explorationStep = explorationStep;
		this.strategy = strategy;
		this.history = history;
	}
	
	public NodeIdentifier getProvider() { return this.provider; }
	public int getExplorationStep() { return this.explorationStep;}
	public ExplorationStrategy getStrategy() { return this.strategy;}
	public ExplorationHistoryState getHistory() { return this.history; }
	
	@Override
	public int hashCode()
	{
		int result = 17;
		result = 37 * result + this.explorationStep;
		// Objects.hashCode gives 0 for a null strategy, matching the Objects.equals check in
		// equals.
		result = 37 * result + Objects.hashCode(this.strategy);
		result = 37 * result + this.history.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		else if (!(o instanceof ExplorationState))
			return false;
		else
		{
			ExplorationState other = (ExplorationState) o;
			return (this.explorationStep == other.explorationStep)
					&& Objects.equals(this.strategy, other.strategy)
					&& (this.history.equals(other.history));
		}
	}
	
	@Override
	public String toString()
	{
		// A null provider prints as "null" here, while hashCode and equals throw if history is null.
		// The strategy is null until the first exploration step.
		return String.format("%s (provider: %s, step: %d, strategy: %s, history: %s)",
				this.getClass().getSimpleName(), this.provider, this.explorationStep,
				this.strategy, this.history);
	}
}
