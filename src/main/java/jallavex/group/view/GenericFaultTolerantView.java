package jallavex.group.view;

import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.RemoteNodeIdentifier;

/**
 * Generic interface for a view that has an applied fault tolerance,
 * represented as an {@link AppliedFaultTolerance}.
 * 
 * @param <V> The type of the view (self)
 * @param <I> The type of the nodes of the view
 */
public interface GenericFaultTolerantView<V extends GenericFaultTolerantView<V, I>, I extends RemoteNodeIdentifier>
  extends GenericView<V, I> {

  /**
   * Returns the applied fault tolerance.
   * 
   * @return Returns the applied fault tolerance
   */
  public AppliedFaultTolerance getFaultTolerance();
  
  
}
