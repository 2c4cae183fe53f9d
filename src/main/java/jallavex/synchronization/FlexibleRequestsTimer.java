package jallavex.synchronization;

import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCMessage;
import jallavex.tom.leaderchange.RequestsTimer;

import java.io.Closeable;
import java.util.Set;

public interface FlexibleRequestsTimer extends RequestsTimer, Closeable {

	/**
	 * Pauses the {@link RequestsTimer}.
	 *
	 */
	void pause();

	/**
	 * Resumes the {@link FlexibleRequestsTimer}.
	 *
	 */
	void resume();

	/**
	 * Set the short timeout for a new timer of a client request. This also affects
	 * all currently running timers. The time will be in miliseconds.
	 *
	 * @param shortTimeout The shortTimeout to set. If this value is lower or equal
	 *                     to 0, timers will be disabled.
	 */
	@Deprecated
	@Override
	void setShortTimeout(long shortTimeout);

	/**
	 * Start timers for all pending messages.
	 */
	@Override
	void startRequestTimeout();

	/**
	 * Stop timers for all pending messages.
	 */
	@Override
	void stopRequestTimeout();

	/**
	 * Sets the timer state for all pending messages.
	 *
	 * @param enabled true to enable, false to disable
	 */
	@Deprecated
	@Override
	void Enabled(boolean enabled);

	/**
	 * Check the timer state
	 *
	 * @return true if enabled, false otherwise
	 */
	@Override
	boolean isEnabled();

	/**
	 * Add timers for all messages in a request. This method only add timeouts for
	 * the request if timers are enabled (short timeout is higher than 0).
	 *
	 * Each request consists only of one message. If a request is added and the
	 * timer is already running, the old timer will continue until the request
	 * times out, but not longer.
	 *
	 * @param request request to be watched
	 */
	@Override
	void watch(TOMMessage request);

	/**
	 * Stop timers for all messages in a request. This method only remove the
	 * message of the request. If there is no timer running and
	 * {@code deliverTimedOutMessage} is set, the message will still be delivered.
	 *
	 * @param request                request to be unwatched
	 * @param deliverTimedOutMessage specifies whether the unwatch message should be
	 *                               delivered as a timeout
	 */
	void unwatch(TOMMessage request, boolean deliverTimedOutMessage);

	/**
	 * Stop timers for all messages in a request. This method is equivalent to
	 * {@code unwatch(request, false)}. That is not deliver the unwatch message as a
	 * timed out message if no other timers are running.
	 *
	 * @param request request to be unwatched
	 */
	@Override
	void unwatch(TOMMessage request);

	/**
	 * Stops the timer for a specific message.
	 *
	 * @param requestId id of the request to be unwatched
	 */
	void unwatch(int requestId);

	/**
	 * This method cancels all timers. This does not deliver any message as timed
	 * out.
	 */
	@Override
	void unwatchAll();

	/**
	 * This method clears all requests and calls the listeners to process them. This
	 * also stops the request timeout.
	 */
	@Override
	void processTimedOutRequests();

	/**
	 * This method schedules a STOP message handled on expiration of the given
	 * {@code regency}. If the system is not waiting anymore for the STOP, the
	 * message should not be send.
	 *
	 * @param regency a regency the STOP timeout belongs to
	 * @param message a STOP message with the same regency
	 */
	@Override
	void scheduleStopMessage(int regency, LCMessage message);

	/**
	 * Cancels all currently scheduled STOP messages.
	 */
	@Override
	void cancelAllScheduledStopMessages();

	/**
	 * Cancels the a scheduled STOP message with the given {@code regency}.
	 *
	 * @param regency a regency of a STOP message with an expired timeout
	 */
	@Override
	void cancelScheduledStopMessage(int regency);

	/**
	 * This method returns all regencies which correspond to scheduled STOP
	 * messages, which are not canceled yet.
	 *
	 * @return a set containing regencies a related to scheduled STOP messages
	 */
	@Override
	Set<Integer> getRegenciesOfScheduledStopMessages();

	@Deprecated
	@Override
	void shutdown();

}
