package jallavex.synchronization;

import jallavex.tom.core.messages.TOMMessage;

import java.util.List;

public interface GroupSynchronizationTrigger {

	/**
	 * Called when a group reconfiguration caused a request to timeout.
	 */
	void forwardTimedOutMessage(TOMMessage message);

	/**
	 * Starts a new group synchronization with the given timed out requests.
	 */
	void requestSynchronization(List<TOMMessage> timedOutRequests);

	/**
	 * @return true if there is a ongoing group synchronization.
	 */
	boolean isGroupSynchronizationOngoing();
}
