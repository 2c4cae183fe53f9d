package jallavex.common;

import jallavex.identity.NodeIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows to add values from different nodes and reports if the required number of equal values is reached or
 * not. Only distinct nodes supported. For example, if the quorum size is 3, and 3 nodes deliver 4 (non-)equal values,
 * the class will report that the quorum is reached, when 3 matching values are from distinct nodes.
 */
public class EqualValueSynchronization<V> extends QuorumSynchronization<V> {

    /** Added values mapped to nodes that added them. */
    protected final Map<NodeIdentifier, V> values = new HashMap<>();
    /** The counting of added values so far. */
    protected final Map<V, Integer> counts = new HashMap<>();
    /** The nodes added for each value. One node can add only one value. */
    protected final Map<V, List<NodeIdentifier>> nodes = new HashMap<>();
    /** Whether the same node can deliver multiple times, thus replacing itself each time. */
    protected final boolean replaceExistingValues;

    /**
     * Constructs the synchronization with given quorum size.
     * Does not log from which node values are added. Does not
     * replace existing values, when the same node tries to add a second value.
     *
     * @param requiredQuorumSize quorum size
     */
    public EqualValueSynchronization(int requiredQuorumSize) {
        // Convenience constructors delegate here, so every instance starts with replacement off
        // unless it is passed as true.
        this(null, requiredQuorumSize, false);
    }

    /**
     * Constructs the synchronization with given quorum size.
     * Does not replace existing values, when the same node tries to add a second value.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     */
    public EqualValueSynchronization(NodeIdentifier self, int requiredQuorumSize) {
        this(self, requiredQuorumSize, false);
    }

    /**
     * Constructs the synchronization with given quorum size.
     * Does not log from which node values are added.
     *
     * @param requiredQuorumSize quorum size
     * @param replaceExistingValues whether to replace existing values or to ignore, if the same node tries to add a second value
     */
    public EqualValueSynchronization(int requiredQuorumSize, boolean replaceExistingValues) {
        this(null, requiredQuorumSize, replaceExistingValues);
    }

    /**
     * Constructs the synchronization with given quorum size.
     *
     * @param self optional identity of the owner
     * @param requiredQuorumSize quorum size
     * @param replaceExistingValues whether to replace existing values or to ignore, if the same node tries to add a second value
     */
    public EqualValueSynchronization(NodeIdentifier self, int requiredQuorumSize, boolean replaceExistingValues) {
        super(self, requiredQuorumSize);
        this.replaceExistingValues = replaceExistingValues;
    }

    /**
     * Counts distinct values ever added, including values whose count has fallen to zero because
     * their nodes replaced them.
     */
    public int getValueCount() {
        return counts.size();
    }

    public int getNodeCount() {
        return values.size();
    }

    /**
     * Returns 0 for a value never added.
     */
    public int getCount(V value) {
        if (!counts.containsKey(value))
            return 0;
        return counts.get(value);
    }

    public Collection<NodeIdentifier> getNodes() {
        return values.keySet();
    }

    @Override
    public V getValue(NodeIdentifier node) {
        return values.get(node);
    }

    public Collection<V> getValues() {
        return values.values();
    }

    public boolean hasRequiredNumberOfValues() {
        return values.size() >= requiredQuorumSize;
    }

    /**
     * Returns the live list of nodes that added the result value, not a copy. It is empty while no
     * quorum is reached.
     */
    public List<NodeIdentifier> getResultNodes() {
        if (!isQuorumReached())
            return Collections.emptyList();
        return nodes.get(result);
    }

    @Override
    public boolean addValue(NodeIdentifier node, V value) {
        // A second value from the same node is dropped unless replacement is enabled. The caller
        // still learns the current quorum state.
        if (values.containsKey(node) && !replaceExistingValues) {
            logger.warn("Node {} already added a value to {}. Ignoring value ({}::{}).", node, logIdentity(), value != null ? value.hashCode() : 0, value);
            return isQuorumReached();
        }

        // On replacement, the node's old value loses one count and loses the node from its list,
        // so each node counts toward exactly one value.
        V previousValue = values.put(node, value);
        if (previousValue != null) {
            counts.put(previousValue, counts.get(previousValue) - 1);
            nodes.get(previousValue).remove(node);
        }

        int count = 1;
        if (counts.containsKey(value))
            count += counts.get(value);
        counts.put(value, count);

        if (!nodes.containsKey(value))
            nodes.put(value, new ArrayList<>());
        nodes.get(value).add(node);

        // Quorum needs enough nodes in total and enough nodes agreeing on this value. Subclasses
        // may raise the first threshold. With quorum 3, nodes A, B, C, D sending x, y, x, x reach
        // it only on D, with result x. Once set, quorum and result stay until reset, even if
        // replacements later lower the count.
        if (hasRequiredNumberOfValues()) {
            if (count >= requiredQuorumSize && !isQuorumReached()) {
                quorumReached = true;
                result = value;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Node {} added a value ({}::{}) to {}, whose count is now {}, out of {} values in total.", node,
                    value.hashCode(), value, logIdentity(), count, values.size());
        }

        return quorumReached;
    }

    /**
     * Clears all state so the instance can collect a new round.
     */
    public void reset() {
        values.clear();
        counts.clear();
        nodes.clear();
        result = null;
        quorumReached = false;
    }

    @Override
    public boolean hasValue(NodeIdentifier node) {
        return values.containsKey(node);
    }
}
