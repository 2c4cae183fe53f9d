package jallavex.common;

import jallavex.identity.NodeIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A collection of values from different nodes.
 */
public class ValuesCollection<V> extends QuorumCollection<V> {

    /** Added values mapped to nodes that added them. */
    protected final Map<NodeIdentifier, V> values = new HashMap<>();
    /** Whether the same node can deliver multiple times, thus replacing itself each time. */
    protected final boolean replaceExistingValues;

    /**
     * Constructs ValuesCollection collection with given quorum size.
     * Does not log from which node values are added. Does not
     * replace existing values, when the same node tries to add a second value.
     *
     * @param requiredQuorumSize quorum size
     */
    public ValuesCollection(int requiredQuorumSize) {
        this(null, requiredQuorumSize, false);
    }

    /**
     * Constructs ValuesCollection collection with given quorum size.
     * Does not replace existing values, when the same node tries to add a second value.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     */
    public ValuesCollection(NodeIdentifier self, int requiredQuorumSize) {
        this(self, requiredQuorumSize, false);
    }

    /**
     * Constructs ValuesCollection collection with given quorum size.
     * Does not log from which node values are added.
     *
     * @param requiredQuorumSize quorum size
     * @param replaceExistingValues whether to replace existing values or to ignore, if the same node tries to add a second value
     */
    public ValuesCollection(int requiredQuorumSize, boolean replaceExistingValues) {
        this(null, requiredQuorumSize, replaceExistingValues);
    }

    /**
     * Constructs ValuesCollection collection with given quorum size.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     * @param replaceExistingValues whether to replace existing values or to ignore, if the same node tries to add a second value
     */
    public ValuesCollection(NodeIdentifier self, int requiredQuorumSize, boolean replaceExistingValues) {
        super(self, requiredQuorumSize);
        this.replaceExistingValues = replaceExistingValues;
    }

    /**
     * Counts nodes, not distinct values. Equal values from different nodes count separately.
     */
    public int getValueCount() {
        return values.keySet().size();
    }

    /**
     * Returns live views of the map, not copies.
     */
    public Collection<NodeIdentifier> getNodes() {
        return values.keySet();
    }

    public Collection<V> getValues() {
        return values.values();
    }

    /**
     * UnequalValuesCollection uses this threshold; the extended collection overrides it with its
     * preferred size.
     */
    public boolean hasRequiredNumberOfValues() {
        return values.keySet().size() >= requiredQuorumSize;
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

        // Equal values from different nodes are all kept. On replacement, the node's earlier value
        // is overwritten.
        values.put(node, value);

        // Quorum depends only on how many nodes have delivered. The result is a copy taken once,
        // when the node count first reaches the quorum size. Later additions and replacements show
        // up in getValues but not in getResult. With quorum 3, the third node's value makes the
        // result hold all three values in map iteration order.
        if (hasRequiredNumberOfValues()) {
            if (!isQuorumReached()) {
                quorumReached = true;
                result = new ArrayList<>(values.values());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Node {} added a value ({}::{}) to {}, whose count is now {}.",
                    node, value.hashCode(), value, logIdentity(), values.size());
        }

        return quorumReached;
    }

    @Override
    public boolean hasValue(NodeIdentifier node) {
        return values.containsKey(node);
    }

    @Override
    public V getValue(NodeIdentifier node) {
        return values.get(node);
    }
}
