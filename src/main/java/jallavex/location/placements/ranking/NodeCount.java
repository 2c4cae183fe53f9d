/*
 * Immutable pair of a node and how many ranked placements up to some rank contain it, sortable
 * with the highest count first.
 */
package jallavex.location.placements.ranking;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

public class NodeCount implements Comparable<NodeCount>, Serializable {
    private static final long serialVersionUID = -3546600925116160735L;
    protected final NodeIdentifier node;
    protected final int count;

    public NodeCount(NodeIdentifier node, int count) {
        this.node = node;
        this.count = count;
    }

    public NodeIdentifier getNode() {
        return node;
    }

    public int getCount() {
        return count;
    }

    public int compareTo(NodeCount other) {
        // Negating the comparison sorts descending, so getNodeCounts lists the most frequent nodes
        // first; e.g. counts 1, 3, 2 sort as 3, 2, 1.
        return Integer.compare(count, other.count) * -1;
    }

    public int hashCode() {
        // Only the node is hashed, matching equals, which ignores the count.
        return node.hashCode();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality looks only at the node: it holds for a NodeCount of the same node whatever its
        // count, and for a bare NodeIdentifier equal to that node.
        if (!(o instanceof NodeCount) && !(o instanceof NodeIdentifier)) {
            return false;
        }
        if (o instanceof NodeCount) {
            return this.node.equals(((NodeCount) o).node);
        }
        if (o instanceof NodeIdentifier) {
            return this.node.equals(o);
        }
        return false;
    }

    public String toString() {
        return String.format("%s::%d", node.getName(), count);
    }
}
