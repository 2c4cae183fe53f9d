package jallavex.common;

import jallavex.identity.NodeIdentifier;

import java.util.ArrayList;
import java.util.Map;

/**
 * A collection of scattered unequal values from different nodes.
 */
public class UnequalValuesCollection<V> extends ValuesCollection<V> {

    /**
     * Constructs an unequal values collection with given quorum size.
     * Does not log from which node values are added and
     * does not replace existing values, when the same node tries to add a second value.
     *
     * @param requiredQuorumSize quorum size
     */
    public UnequalValuesCollection(int requiredQuorumSize) {
        this(null, requiredQuorumSize, false);
    }

    /**
     * Constructs an unequal values collection with given quorum size.
     * Does not replace existing values, when the same node tries to add a second value.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     */
    public UnequalValuesCollection(NodeIdentifier self, int requiredQuorumSize) {
        this(self, requiredQuorumSize, false);
    }

    /**
     * Constructs an unequal values collection with given quorum size.
     * Does not log from which node values are added.
     *
     * @param requiredQuorumSize quorum size
     * @param replaceExistingValues whether to replace existing values or to ignore, if the same node tries to add a second value
     */
    public UnequalValuesCollection(int requiredQuorumSize, boolean replaceExistingValues) {
        this(null, requiredQuorumSize, replaceExistingValues);
    }

    /**
     * Constructs an unequal values collection with given quorum size.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     * @param replaceExistingValues whether to replace existing values or to ignore, if the same node tries to add a second value
     */
    public UnequalValuesCollection(NodeIdentifier self, int requiredQuorumSize, boolean replaceExistingValues) {
        super(self, requiredQuorumSize, replaceExistingValues);
    }

    @Override
    public boolean addValue(NodeIdentifier node, V value) {
        // A second value from the same node is dropped unless replacement is enabled. The caller
        // still gets the current quorum state.
        if (values.containsKey(node) && !replaceExistingValues) {
            logger.warn("Node {} already added a value to {}. Ignoring value ({}::{}).", node, logIdentity(),
                    value != null ? value.hashCode() : 0, value);
            return isQuorumReached();
        }

        // The check uses equals against every node's value, so a value already held by any node,
        // including the sender's own current one, is dropped even when replacement is on. The loop
        // only finds the holder for the log message.
        if (values.values().contains(value)) {
            NodeIdentifier inserter = null;
            for (Map.Entry<NodeIdentifier, V> entry : values.entrySet()) {
                if (entry.getValue().equals(value)) {
                    inserter = entry.getKey();
                }
            }
            logger.warn("Value was already added by {} to {}. Ignoring value ({}::{}).", inserter,
                    logIdentity(), value.hashCode(), value);
            return isQuorumReached();
        }

        values.put(node, value);

        // The result is a snapshot taken when quorum is first reached. Later values and
        // replacements do not change it. With quorum 2, A sending x, B sending x, then B sending y
        // reaches quorum on the third call with [x, y] in map iteration order.
        if (hasRequiredNumberOfValues()) {
            if (!isQuorumReached()) {
                quorumReached = true;
                result = new ArrayList<>(values.values());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Node {} added a value ({}::{}) to {}, whose count is now {}.", node,
                    value != null ? value.hashCode() : 0, value != null ? value : "null", logIdentity(), values.size());
        }

        return quorumReached;
    }
}
