/*
 * Declares a queue that accepts TOMMessage requests one at a time and hands them out in batches
 * capped by a caller-given maximum.
 */
package jallavex.clientsmanagement;

import jallavex.tom.core.messages.TOMMessage;

import java.util.List;

public interface ClientRequestQueue {
	boolean hasRequests();
	List<TOMMessage> getRequests(int maximumRequests);
	int size();
	long getLastReceptionTime();
	boolean enqueue(TOMMessage request, boolean fromClient);
	void clear();
}
