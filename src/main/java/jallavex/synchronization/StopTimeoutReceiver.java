/*
 * Callback for reacting when a scheduled STOP message's timeout elapses.
 */
package jallavex.synchronization;

import jallavex.tom.leaderchange.LCMessage;

public interface StopTimeoutReceiver {

    void onTimeoutReached(LCMessage timedoutStopMessage);

}
