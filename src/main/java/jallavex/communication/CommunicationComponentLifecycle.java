/*
 * Declares start, stop, restart, reset and shutdown operations, each able to throw a checked
 * exception, plus a running check.
 */
package jallavex.communication;

import jallavex.CheckedJallaVexException;

public interface CommunicationComponentLifecycle {
    void start() throws CheckedJallaVexException;
    void stop() throws CheckedJallaVexException;
    void restart() throws CheckedJallaVexException;
    void reset() throws CheckedJallaVexException;
    void shutdown() throws CheckedJallaVexException;
    boolean isRunning();
}
