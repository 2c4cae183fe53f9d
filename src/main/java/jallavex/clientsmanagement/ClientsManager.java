/*
 * Declares how a replica tracks clients and their pending TOMMessage requests: requests enter
 * through requestReceived, per-client state comes from getClientData, and requestsOrdered removes
 * requests once they are ordered. A lock is exposed for callers.
 */
package jallavex.clientsmanagement;

import jallavex.communication.ServerCommunicationSystem;
import jallavex.tom.core.messages.TOMMessage;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public interface ClientsManager {

	ClientData getClientData(int id);

	LinkedList<TOMMessage> getPendingRequests();

	boolean havePendingRequests();

	int countPendingRequests();

	boolean isPending(int id);

	TOMMessage getPending(int id);

	boolean requestReceived(TOMMessage request, boolean fromClient);

	boolean requestReceived(TOMMessage request, boolean fromClient, ServerCommunicationSystem cs);

	void requestsOrdered(TOMMessage[] requests);

	void requestsOrdered(TOMMessage[] requests, boolean recovery);

	ReentrantLock getClientsLock();
	
	void clear();

	int numClients();

}
