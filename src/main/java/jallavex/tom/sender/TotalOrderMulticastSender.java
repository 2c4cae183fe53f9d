package jallavex.tom.sender;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.util.List;

/**
 * Sends messages of a client to the replicas of the group.
 */
public interface TotalOrderMulticastSender {

	/**
	 * Sends the message to the receivers of the current view.
	 */
	void multicast(TOMMessage message);

	/**
	 * Sends the message to the given targets, or to the receivers of the current view if there are none.
	 */
	void multicast(TOMMessage message, List<? extends NodeIdentifier> targets);

	/**
	 * Switches to the given view and updates the connections to the replicas.
	 */
	void establishView(ReconfigurableStandbyGroupView view);

}
