/*
 * Read-only view of placements in rank order, with lookups by rank and each node's rank entry; it
 * extends Serializable, so rankings can use Java serialization when their fields allow.
 */
package jallavex.location.placements.ranking;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.placements.Placement;

import java.io.Serializable;

public interface PlacementRanking extends Serializable {
    public int getPlacementCount();

    public int getLength();

    public Placement getBestPlacement();

    public Placement getPlacement(int rank);

    public Placement[] getRankedPlacements();

    public NodeRank getHighestRankOf(final NodeIdentifier node);

    public NodeRank getHighestRankOf(final LocatedNode node);
}
