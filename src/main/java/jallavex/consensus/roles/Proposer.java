package jallavex.consensus.roles;

/**
 * This interface represents the proposer role on the consensus protocol
 *
 */
public interface Proposer {
	/**
	 * Starts consensus instance cid with the given value; implementations send a propose message
	 * for it.
	 */
	public void startConsensus(int cid, byte[] value);
}
