/*
 * Immutable record of one node's standing in a single past ranking. It holds the node's rank
 * (lower is better), how often the node occurred, and the ranking's average and agreement
 * latencies at that rank. NodeScore builds these entries and uses them as HashMap keys.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;

import java.io.Serializable;

public class RankedNode implements Serializable {

    private static final long serialVersionUID = -9207305557003506099L;

    protected final LocatedNode node;
    protected final int rank;
    protected final int frequency;
    /**
     * Both latencies are looked up in the ranking by this entry's rank, not measured per node.
     */
    protected final int rankingLatency;
    protected final int rankingAgreementLatency;

    public RankedNode(LocatedNode node, int rank, int frequency, int rankingLatency, int rankingAgreementLatency) {
        this.node = node;
        this.rank = rank;
        this.frequency = frequency;
        this.rankingLatency = rankingLatency;
        this.rankingAgreementLatency = rankingAgreementLatency;
    }

    public LocatedNode getNode() {
        return node;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getRank() {
        return rank;
    }

    public int getRankingLatency() {
        return rankingLatency;
    }

    public int getRankingAgreementLatency() {
        return rankingAgreementLatency;
    }

    @Override
    public int hashCode() {
        // Hashes all five fields, consistent with equals, so two entries for one node count as
        // different keys whenever any value differs.
        int result = 17;
        result = 37 * result + node.hashCode();
        result = 37 * result + rank;
        result = 37 * result + frequency;
        result = 37 * result + rankingLatency;
        result = 37 * result + rankingAgreementLatency;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof RankedNode))
            return false;
        RankedNode other = (RankedNode) o;
        return node.equals(other.node)
                && rank == other.rank
                && frequency == other.frequency
                && rankingLatency == other.rankingLatency
                && rankingAgreementLatency == other.rankingAgreementLatency;
    }

    @Override
    public String toString() {
        // Shows only the node's name in place of the whole LocatedNode, followed by each numeric
        // field.
        return String.format(
                "%s (rank: %d, frequency: %d, latency: %d, agreementLatency: %d)",
                node.getNode().getName(),
                rank,
                frequency,
                rankingLatency,
                rankingAgreementLatency
        );
    }
}
