package jallavex.group.view;

import jallavex.identity.RemoteNodeIdentifier;

/**
 * Generic interface for a flexible view of remote nodes.
 * 
 * @param <V> The type of the view (self)
 * @param <I> The type of the nodes of the view
 */
public interface GenericRemoteView<V extends GenericRemoteView<V, I>, I extends RemoteNodeIdentifier>
  extends GenericFlexibleView<V, I> {
  
}
