/*
 * Gates incoming replica and client messages on a running flag, optionally holds each one back by
 * a configured delay, and logs it at debug level. start() and close() only flip the shared
 * AtomicBoolean that both handlers check first, so a message arriving before start() or after
 * close() is logged as a warning and dropped without any delay. requestReceived feeds client
 * requests into the same path as handleServiceMessage.
 */
package jallavex.tom.flex;

import jallavex.communication.SystemMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTotalOrderMulticast implements TotalOrderMulticast {

    protected final Logger logger;
    protected final NodeIdentifier self;
    public final ReplicaGroupManager groupManager;

    /**
     * {@code true} while started; incoming messages are dropped otherwise.
     */
    protected final AtomicBoolean isRunning;

    public AbstractTotalOrderMulticast(ReplicaGroupManager groupManager) {
        self = groupManager.getNodeIdentifier();
        this.groupManager = groupManager;
        // The logger name is the canonical class name with the replica's identifier appended, so
        // each replica in one process logs under its own name.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());

        // Starts false, so nothing is accepted until start() is called.
        isRunning = new AtomicBoolean(false);
    }

    @Override
    public void start() {
        isRunning.set(true);
    }

    @Override
    public void close() throws IOException {
        // Only clears the flag; a later start() sets it again, so an instance can be restarted.
        isRunning.set(false);
    }

    /**
     * Handles a system message received from another replica.
     *
     * @param message A system message received from another replica
     */
    @Override
    public void handleSystemMessage(SystemMessage message) {
        // Checked before the delay, so dropped messages never cost the sleep.
        if (!isRunning.get()) {
            logger.warn("{} is not running, dropping system message: {}", getClass().getSimpleName(), message);
            return;
        }

        // The delay blocks the calling thread before the message is logged.
        delaySystemMessage();

        if (logger.isDebugEnabled())
            logger.debug("Received system message: {}", message);
    }

    /**
     * The delay is in milliseconds and applies only when positive; zero or a negative value skips
     * the sleep entirely.
     */
    protected void delaySystemMessage() {
        // Wait for the configured delay, if any
        if (groupManager.getConfiguration().getCommunicationConfiguration().getSystemMessageDelay() > 0) {
            try {
                logger.debug("Delaying incoming system message by {} ms.", groupManager.getConfiguration().getCommunicationConfiguration().getSystemMessageDelay());
                Thread.sleep(groupManager.getConfiguration().getCommunicationConfiguration().getSystemMessageDelay());
            } catch (InterruptedException ignore) {
                logger.warn("Interrupted during replica message delay!", ignore);
                // Thread.sleep clears the interrupt status when it throws, so it is set again here
                // for callers; the message is then handled without the rest of the delay.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Handles a message received from a client.
     *
     * @param message A message received from a client
     */
    @Override
    public void handleServiceMessage(TOMMessage message) {
        if (!isRunning.get()) {
            logger.warn("{} is not running, dropping service message: {}", getClass().getSimpleName(), message);
            return;
        }

        delayServiceMessage();

        if (logger.isDebugEnabled())
            logger.debug("Received service message: {}", message);
    }

    protected void delayServiceMessage() {
        // Wait for the configured delay, if any
        if (groupManager.getConfiguration().getCommunicationConfiguration().getServiceMessageDelay() > 0) {
            try {
                logger.debug("Delaying incoming service message by {} ms.", groupManager.getConfiguration().getCommunicationConfiguration().getServiceMessageDelay());
                Thread.sleep(groupManager.getConfiguration().getCommunicationConfiguration().getServiceMessageDelay());
            } catch (InterruptedException ignore) {
                logger.warn("Interrupted during service message delay!", ignore);
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void requestReceived(TOMMessage message) {
        // Client requests take the same running check and service delay as handleServiceMessage.
        handleServiceMessage(message);
    }
}
