package jallavex.group.management;

import jallavex.group.GenericGroupView;
import jallavex.group.view.GenericFlexibleView;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.util.List;

/**
 * Interface for all group managers used by clients
 * 
 *
 * @param <G> Type of the group
 * @param <V> Type of the flexible view
 * @param <I> Type of the remote identifier which is used for identification of
 *            group members
 */
public interface GenericProxyGroupManager<G extends GenericGroupView<V, I>, V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier>
		extends GroupManager<G, V, I> {

	/**
	 * This returns the receivers of a client message; implementations throw for message kinds that
	 * have no receivers on the client side.
	 */
	List<I> getReceiverList(TOMMessage message);
}
