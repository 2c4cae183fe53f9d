/*
 * Write side of the exploration history: snapshot, restore and append decisions.
 */
package jallavex.location.management.exploration;

public interface ExplorationHistoryStorage
{
	public ExplorationHistoryState getState();
	public void installState(ExplorationHistoryState state);
	public void store(ExplorationDecision decision);
}
