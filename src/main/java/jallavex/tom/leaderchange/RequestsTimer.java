package jallavex.tom.leaderchange;

import jallavex.tom.core.messages.TOMMessage;

import java.util.Set;

/**
 * Timer for pending client requests, and per-regency scheduling of STOP messages for leader
 * change.
 */
public interface RequestsTimer {
    void setShortTimeout(long timeout);
    void startRequestTimeout();
    void stopRequestTimeout();
    
    // (un)pause timer
    void Enabled(boolean enabled);
    boolean isEnabled();

    // add/remove messages being tracked
    void watch(TOMMessage message);
    void unwatch(TOMMessage message);
    void unwatchAll();

    // timer process for timed out requests
    void processTimedOutRequests();

    // scheduling for sending STOP messages
    void scheduleStopMessage(int nextReg, LCMessage message);
    void cancelAllScheduledStopMessages();
    /**
     * nextReg is the key for a scheduled STOP message. The same values are returned by
     * getRegenciesOfScheduledStopMessages.
     */
    void cancelScheduledStopMessage(int nextReg);
    Set<Integer> getRegenciesOfScheduledStopMessages();

    void shutdown();
}
