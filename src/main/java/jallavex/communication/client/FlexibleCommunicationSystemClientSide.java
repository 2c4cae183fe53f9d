package jallavex.communication.client;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.flex.sender.ServiceResponseHandler;

import java.util.List;

/**
 * Client side communication that addresses replicas by their node identifiers and follows
 * changes of the group view.
 */
public interface FlexibleCommunicationSystemClientSide {

	/**
	 * Sends the message to the target, signing it first if requested.
	 */
	void send(boolean sign, NodeIdentifier target, TOMMessage message);

	/**
	 * Sends the message to all targets, signing it first if requested.
	 */
	void send(boolean sign, List<? extends NodeIdentifier> targets, TOMMessage message);

	/**
	 * Sets the handler of the responses received from replicas.
	 */
	void setResponseHandler(ServiceResponseHandler responseHandler);

	/**
	 * Connects to the replicas of the current view and drops connections to others.
	 */
	void updateConnections();

	void close();

}
