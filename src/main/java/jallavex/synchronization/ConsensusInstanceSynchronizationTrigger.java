/*
 * Lets callers request a consensus instance synchronization and ask whether one is still running.
 */
package jallavex.synchronization;

public interface ConsensusInstanceSynchronizationTrigger {

	void requestConsensusInstanceSynchronization();

	boolean isConsensusInstanceSynchronizationOngoing();
}
