/*
 * Immutable pair of a node and the rank index at which it first appears, ordered by rank
 * ascending.
 */
package jallavex.location.placements.ranking;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

public class NodeRank implements Comparable<NodeRank>, Serializable {
    private static final long serialVersionUID = 1730935031492346586L;
    protected final NodeIdentifier node;
    protected final int rank;

    public NodeRank(final NodeIdentifier node, final int rank) {
        this.node = node;
        this.rank = rank;
    }

    public NodeIdentifier getNode() {
        return node;
    }

    public int getRank() {
        return rank;
    }

    public int compareTo(NodeRank other) {
        // Lower rank sorts first, e.g. ranks 2, 0, 1 sort as 0, 1, 2.
        return Integer.compare(rank, other.rank);
    }

    public int hashCode() {
        // Hashing only the node is compatible with equals, which needs both node and rank to
        // match.
        return node.hashCode();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NodeRank)) {
            return false;
        }
        final NodeRank other = (NodeRank) o;
        return node.equals(other.node) && rank == other.rank;
    }

    public String toString() {
        // Prints the node name, two colons and the rank.
        return String.format("%s::%d", node.getName(), rank);
    }
}
