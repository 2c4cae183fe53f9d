package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import java.util.List;

/**
 * Generic interface for a view that has a coordination
 * of its containing nodes.
 * 
 * @param <V> The type of the view (self)
 * @param <I> The type of the nodes of the view
 */
public interface GenericCoordinatedView<V extends GenericCoordinatedView<V, I>, I extends RemoteNodeIdentifier>
  extends GenericFaultTolerantView<V, I> {

  /**
   * The coordination these views advance with nextCoordination.
   */
  public GroupCoordination getCoordination();
  
  /**
   * Returns the node that is currently selected as
   * the coordinator for all coordinated nodes.
   * 
   * @return The coordinator
   */
  public I getCoordinator();
  
  /**
   * Returns the nodes that are coordinated by the
   * coordinator.
   * 
   * @return The coordinated nodes by the coordinator
   */
  public List<I> getCoordinatedNodes();

  /**
   * Returns all coordinator nodes for the current
   * view (coordinator and additional coordinator nodes).
   * 
   * @return All coordinators
   */
  public List<I> getCoordinators();

  /**
   * Returns all nodes that are coordinated by the
   * coordinator, but not the coordinator himself.
   * 
   * @return All coordinated nodes by the coordinator
   */
  public List<I> getOtherCoordinatedNodes();

  /**
   * Returns all coordinators that are not the current
   * coordinator (others than the coordinator).
   * 
   * @return All coordinators except the current one
   */
  public List<I> getOtherCoordinators();
  
  /**
   * Returns a view with the next coordination for the
   * given coordination epoch.
   * 
   * @return A view with the next coordination
   */
  public GenericCoordinatedView<V, I> nextCoordination(int coordinationEpoch);

  /**
   * Returns a view whose coordination is switched to the given coordinator. The views in this
   * package keep index, nodes and self and re-derive the fault tolerance from the node count.
   */
  public GenericCoordinatedView<V, I> nextCoordination(NodeIdentifier coordinator);

}
