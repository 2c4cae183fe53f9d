package jallavex.common;

import jallavex.identity.NodeIdentifier;

/**
 * This class allows to synchronize on a value from different nodes and reports if the required number of equal values is
 * reached or not. For example, if the quorum size is 3, and 3 nodes deliver equal values, the class will report that
 * the quorum is reached.
 */
public abstract class QuorumSynchronization<V> extends QuorumAcquisition<V> {

    /**
     * The single value from different nodes if a quorum has been reached. The value has been sent by
     * at least quorum number of nodes.
     */
    protected V result = null;

    /**
     * Constructs a quorum synchronization with given quorum size.
     * Does not log from which node values are added.
     *
     * @param requiredQuorumSize quorum size
     */
    public QuorumSynchronization(int requiredQuorumSize) {
        this(null, requiredQuorumSize);
    }

    /**
     * Constructs a quorum synchronization with given quorum size.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     */
    public QuorumSynchronization(NodeIdentifier self, int requiredQuorumSize) {
        super(self, requiredQuorumSize);
    }

    /**
     * @return the single value from different nodes if a quorum has been reached. {@link
     *         IllegalStateException} is thrown if no quorum has been reached yet. Please use {@link
     *         QuorumSynchronization#isQuorumReached()} to find out if such value is available or not.
     */
    public V getResult() {
        // Throws instead of returning null before quorum, so null is never used to mean "no result
        // yet". Callers check isQuorumReached first. The value stays fixed once quorum is reached.
        if (!isQuorumReached()) {
            throw new IllegalStateException("There is no quorum reached yet!");
        }
        return result;
    }
}
