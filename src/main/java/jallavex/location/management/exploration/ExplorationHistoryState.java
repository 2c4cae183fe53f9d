/*
 * Carries a step index and a step-keyed decision map as one serializable snapshot, as produced by
 * the history storage's getState and consumed by installState. The map is kept as the reference
 * passed in, not copied.
 */
package jallavex.location.management.exploration;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplorationHistoryState
	implements Serializable
{
	private static final long serialVersionUID = -6197619527736307366L;
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	protected final int lastStepIndex;
	protected final LinkedHashMap<Integer, ExplorationDecision> decisions;

	public ExplorationHistoryState(int lastStepIndex, LinkedHashMap<Integer, ExplorationDecision> decisions)
	{
		this.lastStepIndex = lastStepIndex;
		this.decisions = decisions;
	}
	
	public int getLastStepIndex() { return this.lastStepIndex; }
	public LinkedHashMap<Integer, ExplorationDecision> getDecisions() { return this.decisions; }
	
	@Override
	public int hashCode()
	{
		int result = 17;
		result = 37 * result + this.lastStepIndex;
		// LinkedHashMap uses Map equality, so two states with the same entries in a different
		// order are equal and hash alike.
		result = 37 * result + this.decisions.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		else if (!(o instanceof ExplorationHistoryState))
			return false;
		else
		{
			ExplorationHistoryState other = (ExplorationHistoryState) o;
			return (this.lastStepIndex == other.lastStepIndex)
					&& (this.decisions.equals(other.decisions));
		}
	}
	
	@Override
	public String toString()
	{
		return String.format("%s (step: %d, %d decisions)",
				this.getClass().getSimpleName(), this.lastStepIndex, this.decisions.size());
	}
}
