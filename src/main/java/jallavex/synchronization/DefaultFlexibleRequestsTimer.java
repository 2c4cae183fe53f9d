/*
 * Watches pending client requests and reacts when they stay unanswered too long. watch stores a
 * request by id and arms one shared RequestTimerTask on a java.util.Timer; unwatch removes it and
 * disarms the task once nothing is watched. When the task fires, processTimedOutRequests collects
 * requests older than the configured request timeout. First-time ones go to the leader through the
 * GroupSynchronizationTrigger; if any had already timed out once it asks for synchronization, and
 * otherwise it rearms the task. A read-write lock guards the watched map and the object monitor
 * guards the task field, while isEnabled gates arming.
 */
package jallavex.synchronization;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCMessage;

import java.io.Closeable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFlexibleRequestsTimer implements FlexibleRequestsTimer, Closeable {

	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final ReplicaGroupManager groupManager;
	protected long timeout;
	/**
	 * This flag is checked before arming or rearming. pause and close clear it, and resume sets
	 * it.
	 */
	protected final AtomicBoolean isEnabled;
	protected final Timer timer;

	/**
	 * Holds the single armed task, or null when none is armed. Every assignment happens inside a
	 * synchronized method.
	 */
	protected RequestTimerTask currentRequestTimeout = null;
	/**
	 * Entries are keyed by request id in insertion order. Watching the same id again replaces the
	 * request but keeps its original position.
	 */
	protected final Map<Integer, TOMMessage> watchedRequests;
	protected final ReentrantReadWriteLock watchedRequestsLock = new ReentrantReadWriteLock();

	protected final GroupSynchronizationTrigger groupSynchronizationTrigger;

	public DefaultFlexibleRequestsTimer(ReplicaGroupManager groupManager,
										GroupSynchronizationTrigger groupSynchronizationTrigger) {
		this.groupManager = groupManager;
		this.self = groupManager.getNodeIdentifier();
		// The identifier is appended so that each replica logs under its own logger name.
		this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + this.self.getIdentifier());
		this.timer = new Timer("RequestTimer" + this.self.getIdentifier());

		this.watchedRequests = new LinkedHashMap<>();
		this.isEnabled = new AtomicBoolean(true);
		this.groupSynchronizationTrigger = groupSynchronizationTrigger;

		logger.info("Created {} on {}.", getClass().getSimpleName(), this.self);
	}

	@Override
	public void setShortTimeout(long shortTimeout) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public synchronized void startRequestTimeout() {
		long timeout = this.groupManager.getConfiguration().getCommunicationConfiguration().getRequestTimeout();
		// A task is armed only when enabled, none is armed yet and at least one request is
		// watched. Later calls while a task exists do nothing, so the deadline is counted from the
		// first arming.
		if (this.isEnabled.get() && this.currentRequestTimeout == null && this.watchedRequests.size() >= 1) {
			this.currentRequestTimeout = new RequestTimerTask(timeout);
			// With a single node the task is stored but never scheduled, so the field stays
			// non-null and no later call arms anything until the task is stopped.
			if (this.groupManager.getCurrentView().getNodeCount() > 1) {
				this.timer.schedule(this.currentRequestTimeout, timeout);
			}
		}
	}

	@Override
	public synchronized void stopRequestTimeout() {
		if (this.currentRequestTimeout != null) {
			// Cancelling keeps a pending run from happening. A run already in progress still
			// finishes processTimedOutRequests.
			this.currentRequestTimeout.cancel();
			this.currentRequestTimeout = null;
		}
	}

	@Override
	public void pause() {
		this.logger.info("Pausing {} on {}.", getClass().getSimpleName(), this.self);
		// The flag is cleared before stopping, so a concurrent start or reschedule sees the timer
		// disabled and does not rearm.
		this.isEnabled.set(false);
		this.stopRequestTimeout();
	}

	@Override
	public void resume() {
		this.logger.info("Resuming {} on {}.", getClass().getSimpleName(), this.self);
		this.isEnabled.set(true);
		this.startRequestTimeout();
	}

	@Override
	public void Enabled(boolean enabled) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public boolean isEnabled() {
		return this.isEnabled.get();
	}

	@Override
	public void watch(TOMMessage request) {
		this.logger.debug("Starting timer for request {}.", request);
		// The write lock is held while startRequestTimeout takes the monitor, so the lock order
		// here is write lock, then monitor.
		this.watchedRequestsLock.writeLock().lock();
		try {
			this.watchedRequests.put(request.getId(), request);
			this.startRequestTimeout();
		} finally {
			this.watchedRequestsLock.writeLock().unlock();
		}
	}

	@Override
	public void unwatch(TOMMessage request) {
		this.unwatch(request, false);
	}

	@Override
	public void unwatch(int requestIdentifier) {
		this.watchedRequestsLock.writeLock().lock();
		try {
			if (!this.watchedRequests.containsKey(requestIdentifier)) {
				this.logger.warn("Cannot cancel timer for request {}! Request not watched!", requestIdentifier);
			} else {
				this.logger.debug("Cancel timer for request {}.", requestIdentifier);
				// The timer is disarmed only when the map becomes empty. Removing one of several
				// requests leaves the current deadline as it is.
				if (this.watchedRequests.remove(requestIdentifier) != null && this.watchedRequests.isEmpty()) {
					this.stopRequestTimeout();
				}
			}
		} finally {
			this.watchedRequestsLock.writeLock().unlock();
		}
	}

	@Override
	public void unwatch(TOMMessage request, boolean duringStateTransfer) {
		this.watchedRequestsLock.writeLock().lock();
		try {
			// This matches by value, not just id, so a request that is not equal to the stored one
			// counts as not watched. remove(key, value) applies the same test.
			if (!this.watchedRequests.containsValue(request)) {
				if (duringStateTransfer) {
					this.logger.debug("Cannot cancel timer for request {}! Request not watched!", request);
				} else {
					this.logger.warn("Cannot cancel timer for request {}! Request not watched!", request);
				}
			} else {
				this.logger.debug("Cancel timer for request {}.", request);
				if (this.watchedRequests.remove(request.getId(), request) && this.watchedRequests.isEmpty()) {
					this.stopRequestTimeout();
				}
			}
		} finally {
			this.watchedRequestsLock.writeLock().unlock();
		}
	}

	@Override
	public void unwatchAll() {
		this.logger.debug("Cancel timers for all request.");
		this.watchedRequestsLock.writeLock().lock();
		try {
			this.watchedRequests.clear();
		} finally {
			this.watchedRequestsLock.writeLock().unlock();
		}
		// The map is cleared under the write lock, but the task is stopped only after that lock is
		// released, taking just the monitor.
		this.stopRequestTimeout();
	}

	@Override
	public void processTimedOutRequests() {
		// The timeout is reread from configuration on every firing, so a change takes effect at
		// the next run.
		long timeoutDuration = this.groupManager.getConfiguration().getCommunicationConfiguration().getRequestTimeout();
		List<TOMMessage> timedOutRequests = getTimedOutRequests(timeoutDuration);
		if (!timedOutRequests.isEmpty()) {
			this.logger.warn("Request time out reached on {}! {} timed out after {} ms.", this.self, timedOutRequests.size(), timeoutDuration);
			int firstTimeoutCount = 0;
			ListIterator<TOMMessage> li = timedOutRequests.listIterator();
			while (li.hasNext()) {
				TOMMessage request = li.next();
				// A first-time timeout is forwarded, flagged and dropped from this list, yet it
				// stays watched. The next firing therefore sees it with timeout set and keeps it
				// for synchronization.
				if (!request.timeout) {
					this.logger.warn("Request {} timed out for the first time, forwarding to leader.", request);
					// A request counts as signed if it carries a serialized signature
					request.signed = request.serializedMessageSignature != null;
					groupSynchronizationTrigger.forwardTimedOutMessage(request);
					request.timeout = true;
					li.remove();
					firstTimeoutCount++;
				}
			}
			if (firstTimeoutCount > 0) {
				this.logger.info("Forwarding {} requests, which reached their time out for the first time to the leader. Giving him the chance to propose them.", firstTimeoutCount);
			}
			// If synchronization is requested, the timer is not rearmed. The field still points at
			// the fired task, so startRequestTimeout will not arm again until stopRequestTimeout
			// clears it.
			if (!timedOutRequests.isEmpty()) {
				// There are requests, which timed out twice. Request synchronization!
				this.logger.error("Attempting to start leader change for requests {}", timedOutRequests);
				this.groupSynchronizationTrigger.requestSynchronization(timedOutRequests);
			} else {
				this.rescheduleRequestTimeout(timeoutDuration);
			}
		} else {
			this.logger.debug("Timeout triggered with no expired requests");
			this.rescheduleRequestTimeout(timeoutDuration);
		}
	}

	private synchronized void rescheduleRequestTimeout(long timeoutDuration) {
		// Nothing happens when paused or when the task was stopped in the meantime, which keeps a
		// firing in progress from rearming a stopped timer.
		if (this.isEnabled.get() && this.currentRequestTimeout != null) {
			this.currentRequestTimeout.cancel();
			// A fresh task is needed because a TimerTask can be scheduled only once.
			this.currentRequestTimeout = new RequestTimerTask(timeoutDuration);
			this.timer.schedule(this.currentRequestTimeout, timeoutDuration);
		}
	}

	protected List<TOMMessage> getTimedOutRequests(long timeoutDuration) {
		LinkedList<TOMMessage> timedOutRequests = new LinkedList<>();
		this.watchedRequestsLock.readLock().lock();
		try {
			for (Iterator<TOMMessage> i = this.watchedRequests.values().iterator(); i.hasNext(); ) {
				TOMMessage request = i.next();
				// The comparison is strict: with a 2000 ms timeout and reception at 10000, the
				// request counts as timed out at 12500 but not at exactly 12000.
				if (System.currentTimeMillis() - request.receptionTimeMs > timeoutDuration) {
					timedOutRequests.add(request);
				}
			}
		} finally {
			this.watchedRequestsLock.readLock().unlock();
		}
		// The result is a separate list, so the caller can remove entries without touching the
		// watched map.
		return timedOutRequests;
	}

	@Override
	@Deprecated
	public void scheduleStopMessage(int regency, LCMessage stopMessage) {
	}

	@Override
	@Deprecated
	public void cancelAllScheduledStopMessages() {
	}

	@Override
	@Deprecated
	public void cancelScheduledStopMessage(int regency) {
	}

	@Override
	@Deprecated
	public Set<Integer> getRegenciesOfScheduledStopMessages() {
		return Collections.emptySet();
	}

	@Override
	public void shutdown() {
		this.close();
	}

	@Override
	public void close() {
		logger.info("Closing {} on {}.", getClass().getSimpleName(), self);
		// Disabling and cancelling happen together under the monitor, so no start or reschedule
		// can run between the two steps.
		synchronized (this) {
			this.isEnabled.set(false);
			this.timer.cancel();
		}
		this.unwatchAll();
		this.stopRequestTimeout();
	}

	/**
	 * Runs on the Timer's thread and calls back into the outer instance. duration is used only for
	 * logging.
	 */
	class RequestTimerTask extends TimerTask {
		protected final long duration;

		public RequestTimerTask(long duration) {
			this.duration = duration;
		}

		@Override
		public void run() {
			logger.debug("Request timeout reached after {} ms. Processing timed out requests!", this.duration);
			processTimedOutRequests();
		}
	}
}
