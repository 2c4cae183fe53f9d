package jallavex.synchronization;

import jallavex.tom.core.Synchronizer;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCManager;
import jallavex.tom.leaderchange.LCMessage;

import java.io.Closeable;
import java.util.List;

public interface FlexibleSynchronizer extends Synchronizer, GroupSynchronizationTrigger, Closeable {

	int getCoordinationEpoch();

	void setCoordinationEpoch(int coordinationEpoch);

	/**
	 * This method cancels the receiver's own scheduled STOP messages.
	 *
	 * @param regency a regency of a STOP message with an expired timeout
	 */
	void cancelScheduledStopMessage(int regency);

	/**
	 * This method defines how to handle a received {@link LCMessage} within the
	 * synchronization. Based on the received message, it can trigger a new
	 * synchronization or change its execution state accordingly.
	 *
	 * @param msg a received STOP, STOPDATA, SYNC or CATCH-UP message
	 */
	@Override
	void handleSynchronizationMessage(LCMessage msg);

	/**
	 * Resumes a paused group synchronization.
	 */
	void resumePausedGroupSynchronization();

	@Deprecated
	@Override
	void removeSTOPretransmissions(int reg);

	@Deprecated
	@Override
	LCManager getLCManager();

	@Deprecated
	@Override
	void resumeLC();

	@Deprecated
	@Override
	void deliverTimedOutMessageAndStartSynchronization(List<TOMMessage> timedOutRequests);
}
