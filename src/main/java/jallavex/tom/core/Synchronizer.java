package jallavex.tom.core;

import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCManager;
import jallavex.tom.leaderchange.LCMessage;

import java.util.List;

/**
 * Runs the leader change of a replica.
 */
public interface Synchronizer {

    LCManager getLCManager();

    /**
     * Starts a leader change because the given requests timed out.
     */
    void deliverTimedOutMessageAndStartSynchronization(List<TOMMessage> timedOutRequests);

    void removeSTOPretransmissions(int regency);

    void handleSynchronizationMessage(LCMessage msg);

    void resumeLC();

}
