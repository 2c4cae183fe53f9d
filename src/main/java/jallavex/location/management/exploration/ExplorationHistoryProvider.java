/*
 * Read side of the exploration history: size and bound, the latest decision, lookup by step, and
 * listings; DefaultExplorationHistoryStorage implements it.
 */
package jallavex.location.management.exploration;

import java.util.List;

public interface ExplorationHistoryProvider
{
	public int getSize();
	public int getMaximumSize();
	
	public ExplorationDecision getDecision();
	public ExplorationDecision getDecision(int step);
	public boolean hasDecision(int step);
	public List<ExplorationDecision> getDecisions();
	public List<ExplorationDecision> getDecisions(int size);
}
