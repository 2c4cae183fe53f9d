package jallavex.group.view;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.location.placements.CoordinatedPlacement;

/**
 * Generic interface for a view of located nodes that
 * provides a placement of its nodes.
 * 
 * @param <V> The type of the view (self)
 * @param <I> The type of the nodes of the view
 */
public interface GenericLocatedView<V extends GenericLocatedView<V, I>, I extends LocatedNodeIdentifier>
  extends GenericFlexibleView<V, I> {

  /**
   * Gives the located nodes of this view as a CoordinatedPlacement.
   */
  public CoordinatedPlacement getPlacement();

}
