package jallavex.group.management;

import jallavex.UncheckedJallaVexException;
import jallavex.communication.SystemMessage;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.group.GenericGroupView;
import jallavex.group.storage.GroupViewStorage;
import jallavex.group.view.GenericFlexibleView;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.util.List;

/**
 * Abstract group manager for clients
 * 
 *
 * @param <G> Type of the group
 * @param <V> Type of the flexible view
 * @param <I> Type of the remote identifier which is used for identification of
 *            group members
 */
public abstract class AbstractProxyGroupManager<G extends GenericGroupView<V, I>, V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier>
		extends AbstractGroupManager<G, V, I> implements GenericProxyGroupManager<G, V, I> {

	/**
	 * Creates new {@link AbstractProxyGroupManager}
	 *
	 * @param self          Identifier of this process
	 * @param configuration FlexibleConfiguration with process definining weight and
	 *                      group
	 * @param storage       Storage enabling persistence, archive and retrieval of
	 *                      views
	 */
	public AbstractProxyGroupManager(final NodeIdentifier self, final FlexibleConfiguration configuration,
			final GroupViewStorage<G, V, I> storage) {
		super(self, configuration, storage);
	}

	@Override
	public List<I> getReceiverList(SystemMessage message) {
		// A client can only route TOMMessages; every other system message is logged and rejected
		// with an exception.
		if (message instanceof TOMMessage) {
			return getReceiverList((TOMMessage) message);
		} else {
			logger.error("Could not determine receiver for message: {}", message);
		}
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}

	@Override
	public List<I> getReceiverList(TOMMessage message) {
		// Client requests of all three kinds go to every node of the current view. Replies and
		// reconfiguration or status types always throw.
		switch (message.getReqType()) {
		case ORDERED_REQUEST:
		case UNORDERED_REQUEST:
		case UNORDERED_HASHED_REQUEST:
			// Messages from client have to be sent to all servers in the current view
			return currentView.getNodes();
		case REPLY:
			logger.error("Getting receivers for replies is not possible: {}", message);
			throw new UncheckedJallaVexException("Determing message receivers failed!");
		case RECONFIG:
		case ASK_STATUS:
		case STATUS_REPLY:
			logger.error("Sending reconfiguration messages is not possible: {}", message);
			throw new UncheckedJallaVexException("Determing message receivers failed!");
		}
		// Any request type not listed in the switch ends up here and throws. A null request type
		// throws NullPointerException at the switch itself.
		logger.error("Could not determine receiver for message: {}", message);
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}
}
