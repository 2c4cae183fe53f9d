/*
 * Declares how a component's processing is delayed for a time, blocked, unblocked and checked for
 * being blocked.
 */
package jallavex.communication;

import jallavex.CheckedJallaVexException;

import java.util.concurrent.TimeUnit;

public interface CommunicationComponentBlockcycle {

    void delay(long delay, TimeUnit timeUnit) throws CheckedJallaVexException;

    void block() throws CheckedJallaVexException;

    void unblock() throws CheckedJallaVexException;

    boolean isBlocked();
}
