package jallavex.communication.client;

import jallavex.tom.core.messages.TOMMessage;

/**
 * Client side of the communication between clients and replicas.
 */
public interface CommunicationSystemClientSide {

	/**
	 * Sends the message to the replicas with the given ids, signing it first if requested.
	 */
	void send(boolean sign, int[] targets, TOMMessage message);

	void setReplyReceiver(ReplyReceiver replyReceiver);

	/**
	 * Signs the serialized form of the message.
	 */
	void sign(TOMMessage message);

}
