/*
 * Ranking that also reports per-rank average latency and placement size.
 */
package jallavex.location.placements.ranking;

public interface AverageLatencyRanking extends PlacementRanking {
    public int getAverageLatency(int rank);

    public int getPlacementMemberCount();
}
