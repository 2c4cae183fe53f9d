package jallavex.group.view;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A view over a sorted set of nodes whose leader is chosen by the view index.
 *
 * @param <S> the class of nodes this view is based on
 */
@Deprecated
public abstract class AbstractLeaderView<S extends NodeIdentifier> implements Serializable {
    private static final long serialVersionUID = 563415753519921627L;

    /**
     * All fields are fixed at construction.
     */
    protected final int index;
    protected final S self;
    protected final S leader;
    protected final int toleratedFaults;
    protected final Set<S> nodesSet;
    protected final S[] nodes;
    protected final S[] others;

    public AbstractLeaderView(S self, List<S> nodes, int toleratedFaults) {
        this(0, self, nodes, toleratedFaults);
    }

    public AbstractLeaderView(int index, S self, List<S> nodes, int toleratedFaults) {
        this.index = index;
        this.self = self;
        // Sorts the caller's list in place, so that list must be mutable and its order changes.
        Collections.sort(nodes);
        this.nodesSet = new HashSet<>();
        this.nodesSet.addAll(nodes);
        // Duplicate nodes stay in the nodes array but count once in nodesSet, and so once in
        // getTotalReplicas.
        this.others = getArray(this.nodesSet.contains(self) ? nodes.size() - 1 : nodes.size());
        this.nodes = getArray(nodes.size());
        int i = 0;
        int j = 0;
        for (S node : nodes) {
            this.nodes[j] = node;
            j++;
            if (!node.equals(self)) {
                others[i] = node;
                i++;
            }
        }
        // The leader rotates with the index over sorted order. With 4 nodes, index 6 selects
        // position 2. An empty list throws ArithmeticException, and a negative index throws
        // ArrayIndexOutOfBoundsException.
        int leaderIndex = index % nodes.size();
        this.leader = this.nodes[leaderIndex];
        this.toleratedFaults = toleratedFaults;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * A workaround method so that the class-type information does not get lost in the construction of
     * others and nodes.
     *
     * @param size the size of the returned array
     * @return the array
     */
    protected abstract S[] getArray(int size);

    /**
     * Returns the self associated with this node.
     *
     * @return the self
     */
    public S getSelf() {
        return self;
    }

    /**
     * Returns the leader of this view.
     *
     * @return the leader
     */
    public S getLeader() {
        return leader;
    }

    /**
     * Returns true if the replica belonging to this node is part of the group, false otherwise.
     *
     * @return true if this replica is part of the group, false otherwise
     */
    public boolean isMember() {
        return nodesSet.contains(self);
    }

    /**
     * Returns true iff the replica is part of the group, false otherwise.
     *
     * @param replica the replica to check for membership
     * @return true iff <tt>replica</tt> is part of this view
     */
    public boolean isMember(S replica) {
        return nodesSet.contains(replica);
    }

    /**
     * Returns all other replicas in this view.
     *
     * @return all other replicas in this view
     */
    public S[] getOthers() {
        // Returns the internal array, so changes made by callers are visible to this view.
        return others;
    }

    /**
     * Returns all nodes in this view.
     *
     * @return all nodes in this view
     */
    public S[] getNodes() {
        return nodes;
    }

    /**
     * Returns the total number of replicas in this view.
     *
     * @return the total number of replicas in this view
     */
    public int getTotalReplicas() {
        return this.nodesSet.size();
    }

    /**
     * Returns the number of tolerated faults of this view.
     *
     * @return the number of tolerated faults of this view
     */
    public int getToleratedFaults() {
        return toleratedFaults;
    }
}
