package jallavex.common;

import jallavex.identity.NodeIdentifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QuorumAcquisition<V> {

    /** Logging. */
    protected final Logger logger;
    /** An optional identifier of the owner. */
    protected final NodeIdentifier self;
    /** The minimum required number of values to reach quorum. */
    protected final int requiredQuorumSize;
    /** If the quorum is reached or not. */
    protected boolean quorumReached;

    /**
     * @return true if the required number of values have been added or not.
     */
    public boolean isQuorumReached() {
        return quorumReached;
    }

    /**
     * Constructs a quorum acquisition with given quorum size.
     * Does not log from which node values are added.
     *
     * @param requiredQuorumSize quorum size
     */
    public QuorumAcquisition(int requiredQuorumSize) {
        this(null, requiredQuorumSize);
    }

    /**
     * Constructs a quorum acquisition with given quorum size.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     */
    public QuorumAcquisition(NodeIdentifier self, int requiredQuorumSize) {
        this.self = self;
        // Rejects negative sizes; zero passes this check.
        if (requiredQuorumSize < 0) {
            throw new IllegalArgumentException("Quorum size must be positive!");
        }
        this.requiredQuorumSize = requiredQuorumSize;
        this.quorumReached = false;
        if (self != null) {
            // With an owner, the logger name is the canonical class name directly followed by the
            // identifier, so each owner's logging can be configured separately.
            logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + self.getIdentifier());
        } else {
            logger = LoggerFactory.getLogger(this.getClass());
        }
    }

    /**
     * Adds a new value from a node.
     *
     * @param node the node
     * @param value the value
     * @return if the quorum is reached or not
     */
    public abstract boolean addValue(NodeIdentifier node, V value);

    /**
     * Checks whether and identified node has placed a value or not.
     *
     * @param node the node's identity
     * @return if the node has value added or not.
     */
    public abstract boolean hasValue(NodeIdentifier node);

    /**
     * Gets the value that has been added by an identified node.
     *
     * @param node the node's identity
     * @return the value if exists or null if it does not exist.
     */
    public abstract V getValue(NodeIdentifier node);

    /**
     * Tells instances apart in log messages: the simple class name alone, or followed by '#' and
     * the owner's identifier.
     */
    protected String logIdentity() {
        if (self == null) {
            return this.getClass().getSimpleName();
        }
        return String.format("%s#%d", this.getClass().getSimpleName(), self.getIdentifier());
    }

    public int getRequiredQuorumSize() {
        return requiredQuorumSize;
    }
}
