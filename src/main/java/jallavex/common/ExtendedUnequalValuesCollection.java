/*
 * Collects distinct values from distinct nodes and declares quorum once requiredQuorumSize nodes
 * have contributed, while hasRequiredNumberOfValues tells a caller whether the larger preferred
 * count has also arrived. After quorum, each further accepted value is appended to the stored
 * result, and getResult returns every stored value.
 */
package jallavex.common;

import jallavex.identity.NodeIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A collection of scattered unequal values from different nodes.
 */
public class ExtendedUnequalValuesCollection<V> extends UnequalValuesCollection<V> {

    /** The preferred number of values that needs to be added. This is usually the number of nodes diffusing the keys. */
    protected final int preferredNumberOfValues;

    public ExtendedUnequalValuesCollection(NodeIdentifier self, int requiredQuorumSize, int preferredNumberOfValues) {
        super(self, requiredQuorumSize);
        this.preferredNumberOfValues = preferredNumberOfValues;
    }

    @Override
    public boolean hasRequiredNumberOfValues() {
        // Only a progress check; quorum in addValue depends on hasMinimumNumberOfValues instead.
        return values.size() >= preferredNumberOfValues;
    }

    public boolean hasMinimumNumberOfValues() {
        return values.size() >= requiredQuorumSize;
    }

    public int getPreferedQuorumSize() {
        return preferredNumberOfValues;
    }

    public int getMinimumQuorumSize() {
        return requiredQuorumSize;
    }

    public boolean isMinimumQuorumReached() {
        // Quorum here is already based on the minimum size, so both checks agree.
        return isQuorumReached();
    }

    @Override
    public List<V> getResult() {
        // Returns a fresh copy of all stored values and does not throw before quorum, unlike the
        // inherited getResult.
        return new ArrayList<>(values.values());
    }

    @Override
    public boolean addValue(NodeIdentifier node, V value) {
        if (values.containsKey(node) && !replaceExistingValues) {
            logger.warn("Node {} already added a value to {}. Ignoring value ({}::{}).", node, logIdentity(),
                    value != null ? value.hashCode() : 0, value);
            return isQuorumReached();
        }

        // A value equal to one from any other node is rejected without storing, so every node's
        // value stays distinct.
        if (values.values().contains(value)) {
            NodeIdentifier inserter = null;
            // Finds the earlier sender only for the warning; if several match, the last one
            // iterated is named.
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

        // With quorum 2, after node A adds x, node B adding y sets result to x and y in map order;
        // a third value z is then appended.
        if (hasMinimumNumberOfValues()) {
            if (!isQuorumReached()) {
                result = new ArrayList<>(values.values());
            } else {
                result.add(value);
            }
            quorumReached = true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Node {} added a value ({}::{}) to {}, whose count is now {}.", node,
                    value != null ? value.hashCode() : 0, value != null ? value : "null", logIdentity(), values.size());
        }

        return quorumReached;
    }
}
