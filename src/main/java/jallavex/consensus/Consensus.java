package jallavex.consensus;

import jallavex.reconfiguration.ServerViewController;
import jallavex.tom.core.ExecutionManager;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public interface Consensus {
    
	public ReentrantLock getLock();
	
	/**
	 * This is the ID of this consensus
	 * @return This consensus' ID
	 */
	public int getId();
	
	public ExecutionManager getManager();
	/**
	 * Retrieves the last decision of whatever epoch was reached.
	 */
	public Decision getDecision();
	
	/**
	 * Retrieves (and creates if it is not) the epoch corresponding to the timestamp
	 * @param timestamp Epoch timestamp
	 * @return The epoch
	 */
	public Epoch getEpoch(int timestamp, ServerViewController controller);
	
	/**
	 * Retrieves (and creates if it is not yet created) the epoch corresponding to the timestamp
	 * @param timestamp Epoch timestamp
	 * @return The epoch
	 */
	public Epoch getEpoch(int timestamp, boolean create, ServerViewController controller);
	
	/**
	 * Increments the ets of this consensus by 1
	 */
	public void incEts();

	/**
	 * Sets the eir timestamp
	 * @param i The new ets
	 */
	public void setETS(int i);

	/**
	 * Gets the eir timestamp
	 * @return The current ets
	 */
	public int getEts();

	/**
	 * Sets the quorum WRITE value for this consensus
	 * @param b WRITE value
	 */
	void setQuorumWrites(byte[] b);

	/**
	 * Gets the quorum WRITE value. NULL value means vi = nil
	 * @return WRITE value
	 */
	TimestampValuePair getQuorumWrites();

	/**
	 * Adds a WRITTEN value
	 * @param b WRITTEN value
	 */
	void addWritten(byte[] b);

	/**
	 * Removes a WRITTEN value
	 * @param b WRITTEN value
	 */
	void removeWritten(byte[] b);

	/**
	 * Gets all WRITTEN values.
	 * @return WRITTEN values
	 */
	HashSet<TimestampValuePair> getWriteSet();

	/**
	 * Starts a new epoch in this consensus instance
	 * @param coord coordinator
	 * @return The new epoch
	 */
	public Epoch createEpoch(int coord, ServerViewController controller);

	public Epoch createEpoch(ServerViewController controller);
	
	/**
	 * Remove all the epochs of this consensus
	 */
	public void removeEpochs(int exceptCoord);

	public Epoch getDecisionEpoch();

	public Epoch getLastEpoch();

	/**
	 * Check if this consensus instance has already been decided
	 * @return True if decided, false otherwise
	 */
	public boolean isDecided();

	/**
	 * This method is called when an epoch is decided. It sets the ets to the
	 * coodinator and the decided value within the consensus to the epoch clone value.
	 * @param epoch Epoch in which round was achieved
	 * @param deliver This serves to warn if the deliver method should be called. True for yes, false otherwise.
	 */
	public void decided(Epoch epoch, boolean deliver);
}
