/*
 * A do-nothing RequestsTimer: no timeouts are tracked, no requests are watched and no STOP
 * messages are scheduled. Every method except scheduleStopMessage and shutdown only emits a trace
 * line, and queries report disabled or empty results. It keeps no state besides its node identity
 * and a logger named per node, so its methods can be called in any order and repeated freely.
 */
package jallavex.tom.leaderchange;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandbyRequestsTimer implements RequestsTimer {

	protected final Logger logger;
	protected final NodeIdentifier self;

	public StandbyRequestsTimer(NodeIdentifier self) {
		this.self = self;
		logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
	}

	@Override
	public void setShortTimeout(long timeout) {
		// Calls are traced only when debug logging is enabled, yet the trace is written at warn
		// level.
		if (logger.isDebugEnabled()) logger.warn("{} {}.setShortTimeout({})", self, getClass().getSimpleName(), timeout);
	}

	@Override
	public void startRequestTimeout() {
		if (logger.isDebugEnabled()) logger.warn("{} {}.startRequestTimeout()", self, getClass().getSimpleName());
	}

	@Override
	public void stopRequestTimeout() {
		if (logger.isDebugEnabled()) logger.warn("{} {}.stopRequestTimeout()", self, getClass().getSimpleName());
	}

	@Override
	public void Enabled(boolean enabled) {
		if (logger.isDebugEnabled()) logger.warn("{} {}.Enabled({})", self, getClass().getSimpleName(), enabled);
	}

	@Override
	public boolean isEnabled() {
		if (logger.isDebugEnabled()) logger.warn("{} {}.isEnabled()", self, getClass().getSimpleName());
		// Always reports disabled, since this timer never starts anything.
		return false;
	}

	@Override
	public void watch(TOMMessage message) {
		if (logger.isDebugEnabled()) logger.warn("{} {}.watch({})", self, getClass().getSimpleName(), message);
	}

	@Override
	public void unwatch(TOMMessage message) {
		if (logger.isDebugEnabled()) logger.warn("{} {}.unwatch({})", self, getClass().getSimpleName(), message);
	}

	@Override
	public void unwatchAll() {
		if (logger.isDebugEnabled()) logger.warn("{} {}.unwatchAll()", self, getClass().getSimpleName());
	}

	@Override
	public void processTimedOutRequests() {
		if (logger.isDebugEnabled()) logger.warn("{} {}.processTimedOutRequests()", self, getClass().getSimpleName());
	}

	/**
	 * Not part of RequestsTimer; each call returns a fresh empty list, so callers may modify it
	 * without affecting later results.
	 */
	protected List<TOMMessage> getTimedOutRequests(long timeout) {
		if (logger.isDebugEnabled()) logger.warn("{} {}.getTimedOutRequests({})", self, getClass().getSimpleName(), timeout);
		return new LinkedList<>();
	}

	/**
	 * Unlike the other methods it logs nothing; the message is dropped, and
	 * getRegenciesOfScheduledStopMessages will not report its regency.
	 */
	@Override
	public void scheduleStopMessage(int nextReg, LCMessage message) {}

	@Override
	public void cancelAllScheduledStopMessages() {
		if (logger.isDebugEnabled()) logger.warn("{} {}.cancelAllScheduledStopMessages()", self, getClass().getSimpleName());
	}

	@Override
	public void cancelScheduledStopMessage(int nextReg) {
		if (logger.isDebugEnabled()) logger.warn("{} {}.cancelScheduledStopMessage({})", self, getClass().getSimpleName(), nextReg);
	}

	@Override
	public Set<Integer> getRegenciesOfScheduledStopMessages() {
		if (logger.isDebugEnabled()) logger.warn("{} {}.getRegenciesOfScheduledStopMessages()", self, getClass().getSimpleName());
		// A new empty set on each call, matching the fact that no STOP message is ever scheduled.
		return new HashSet<>();
	}

	/**
	 * Nothing to release, because this timer creates no threads or scheduled tasks.
	 */
	@Override
	public void shutdown() {}
}
