/*
 * Pairs a RankedNode with the total score NodeScore awarded it; NodeScore sorts these highest
 * first and reverses them on request.
 */
package jallavex.location.management.exploration.strategy;

import java.io.Serializable;

public class ScoredNode implements Serializable {

    private static final long serialVersionUID = 1651343449834553744L;

    protected final RankedNode node;
    protected final int score;

    public ScoredNode(RankedNode node, int score) {
        this.node = node;
        this.score = score;
    }

    public RankedNode getNode() {
        return node;
    }

    public int getScore() {
        return score;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hash and equality both cover the ranked entry and the score, so equal nodes with
        // different scores stay distinct.
        result = 37 * result + node.hashCode();
        result = 37 * result + score;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ScoredNode))
            return false;
        ScoredNode other = (ScoredNode) o;
        return node.equals(other.node)
                && score == other.score;
    }

    @Override
    public String toString() {
        // Prints the underlying node's name followed by the score and every ranked value, so one
        // line shows how the node earned its score.
        return String.format(
                "%s (score: %d, rank: %d, frequency: %d, latency: %d, agreementLatency: %d)",
                node.getNode().getNode().getName(),
                score,
                node.getRank(),
                node.getFrequency(),
                node.rankingLatency,
                node.getRankingAgreementLatency()
        );
    }
}
