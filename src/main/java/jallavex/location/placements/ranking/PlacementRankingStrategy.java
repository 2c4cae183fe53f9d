/*
 * Single operation that computes a PlacementRanking from an implementation's inputs.
 */
package jallavex.location.placements.ranking;

public interface PlacementRankingStrategy {
    public PlacementRanking rankPlacements();
}
