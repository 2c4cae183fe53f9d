package jallavex.common;

import jallavex.identity.NodeIdentifier;

import java.util.List;

public abstract class QuorumCollection<T> extends QuorumAcquisition<T> {

    /** The list of unique values from different nodes if exists. The order is the sequence from the values from nodes. */
    protected List<T> result = null;

    /**
     * Constructs a quorum collection with given quorum size.
     * Does not log from which node values are added.
     *
     * @param requiredQuorumSize quorum size
     */
    public QuorumCollection(int requiredQuorumSize) {
        this(null, requiredQuorumSize);
    }

    /**
     * Constructs a quorum collection with given quorum size.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     */
    public QuorumCollection(NodeIdentifier self, int requiredQuorumSize) {
        super(self, requiredQuorumSize);
    }

    /**
     * @return the list of unique values from different nodes if quorum is reached. For {@link UnequalValuesCollection},
     *         the order is the sequence from the {@link java.util.Map#values()}. {@link IllegalStateException} is thrown if no
     *         quorum has been reached yet. Please use {@link QuorumCollection#isQuorumReached()} to find out if such
     *         collection is available or not.
     */
    public List<T> getResult() {
        // Throws rather than returning null, so callers must check isQuorumReached first. The list
        // is the one stored when quorum was reached. Subclasses decide whether later values are
        // added to it.
        if (!isQuorumReached()) {
            throw new IllegalStateException("There is no quorum reached yet!");
        }
        return result;
    }
}
