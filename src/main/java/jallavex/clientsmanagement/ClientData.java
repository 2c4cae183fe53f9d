package jallavex.clientsmanagement;

import jallavex.tom.core.messages.TOMMessage;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Per client request/reply data kept by a {@link ClientsManager}.
 */
public interface ClientData {

	Lock getClientLock();

	int getClientId();

	int getSession();

	void setSession(int session);

	List<TOMMessage> getPendingRequests();

	List<TOMMessage> getOrderedRequests();

	int getLastMessageReceived();

	void setLastMessageReceived(int lastMessageReceived);

	long getLastMessageReceivedTime();

	void setLastMessageReceivedTime(long lastMessageReceivedTime);

	int getLastMessageDelivered();

	void setLastMessageDelivered(int lastMessageDelivered);

	boolean verifySignature(byte[] message, byte[] signature);

	/**
	 * Removes the request from the pending requests and logs it as ordered.
	 *
	 * @return True if the request was pending.
	 */
	boolean removeOrderedRequest(TOMMessage request);

	/**
	 * Like {@link #removeOrderedRequest(TOMMessage)}, but also drops pending requests with a lower sequence.
	 */
	boolean removeRequest(TOMMessage request);

	/**
	 * @return The reply to the ordered request, or null if not available.
	 */
	TOMMessage getReply(int requestIdentifier);

}
