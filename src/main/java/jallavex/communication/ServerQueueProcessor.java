/*
 * Consumes system messages from a shared blocking queue on its own thread and passes each to a
 * message handler. run loops while isRunning holds: it first honours a pending delay, then sleeps
 * while blocked or paused, then polls the queue with a timeout, calling processOutOfContext when
 * nothing arrived. pause and resume toggle isEnabled only, while close clears isEnabled and
 * isRunning and sets isClosed, so the loop stops at its next check. A closed instance cannot run
 * again, because run checks isClosed on entry.
 */
package jallavex.communication;

import jallavex.identity.NodeIdentifier;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This thread process the messages contained in the in queue.
 *
 */
public class ServerQueueProcessor implements IncomingQueueProcessor<SystemMessage> {

    protected final Logger logger;
    protected final NodeIdentifier self;

    protected final AtomicBoolean isRunning;
    protected final AtomicBoolean isEnabled;
    /**
     * The timeout in ms for the incoming queue poller, when the queue is empty
     */
    protected final long pollTimeoutMs;
    protected final LinkedBlockingQueue<SystemMessage> inQueue;
    protected final FlexibleMessageHandler messageHandler;

    /**
     * While true, run sleeps in 200 ms steps before polling, rechecking isRunning after each step
     * so close still ends the thread.
     */
    protected final AtomicBoolean isBlocked;
    /**
     * Milliseconds to sleep once before the next poll; e.g. a value of 500 causes one 500 ms
     * pause, after which it is back to 0.
     */
    protected final AtomicLong delay;
    /**
     * Set by close and checked on entry to run, so a processor closed before its thread starts
     * exits without polling.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    public ServerQueueProcessor(NodeIdentifier self, long pollTimeoutMs, LinkedBlockingQueue<SystemMessage> inQueue, FlexibleMessageHandler messageHandler) {
        this.self = self;
        logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
        this.pollTimeoutMs = pollTimeoutMs;
        this.inQueue = inQueue;
        this.messageHandler = messageHandler;
        this.isRunning = new AtomicBoolean(false);
        this.isEnabled = new AtomicBoolean(true);
        this.isBlocked = new AtomicBoolean(false);
        this.delay = new AtomicLong(0);
    }

    /**
     * Processes messages in the inQueue.
     * Does not terminate after extracting messages from the queue,
     * as it still needs to continue listening for messages from other servers.
     */
    @Override
    public void run() {
        logger.info("Starting {} on {}.", getClass().getSimpleName(), self);
        // isRunning is set first and then cleared if already closed, so a close made before run
        // keeps the loop from being entered.
        this.isRunning.set(true);
        if (this.isClosed.get()) {
            this.isRunning.set(false);
        }
        SystemMessage message;
        long count = 0;
        while (this.isRunning.get()) {
            try {
                // Logs the queue fill level every 1000 handled messages, e.g. at counts 1000 and
                // 2000, but not at 0.
                if (count % 1000 == 0 && count > 0) {
                    logger.debug("Incoming queue fill level: {} (after {} requests in total)", inQueue.size(), count);
                }

                if (delay.get() > 0) {
                    logger.warn("Received an injected delay. Will block for {} ms.", delay);
                    // getAndSet(0) consumes the delay, so it applies once rather than on every
                    // pass.
                    Thread.sleep(delay.getAndSet(0));
                    if (!this.isRunning.get()) {
                        return;
                    }
                }

                while (isBlocked.get()) {
                    Thread.sleep(200);
                    if (!this.isRunning.get()) {
                        return;
                    }
                }

                // Paused state: sleeps one poll timeout per step until resume or close.
                while (!isEnabled.get()) {
                    Thread.sleep(pollTimeoutMs);
                    if (!this.isRunning.get()) {
                        return;
                    }
                }

                // pull next message from queue
                message = inQueue.poll(pollTimeoutMs, TimeUnit.MILLISECONDS);
                // A null poll result means nothing arrived within pollTimeoutMs; the handler then
                // gets processOutOfContext, so with the default 100 ms it runs about ten times a
                // second while idle.
                if (message != null) {
                    logger.debug("Queue: {}, Receiving {}<<<{}: {}", inQueue.size(), self, message.getSender(), message);
                    messageHandler.handleSystemMessage(message);
                    // Only handled messages are counted, so empty polls do not advance the
                    // fill-level logging.
                    ++count;
                } else {
                    messageHandler.processOutOfContext();
                }
            } catch (InterruptedException ignore) {
                logger.warn("Incoming queue processor thread was interrupted.", ignore);
            }
        }
        logger.info("{} stopped.", logIdentity());
    }

    protected String logIdentity() {
        return String.format("%s#%d", getClass().getSimpleName(), self.getIdentifier());
    }

    @Override
    public void close() throws IOException {
        logger.info("Closing {} on {}.", getClass().getSimpleName(), self);
        // All three flags change, so a blocked, paused or polling loop exits at its next check and
        // a later run returns at once.
        this.isEnabled.set(false);
        this.isClosed.set(true);
        this.isRunning.set(false);
    }

    @Override
    public void pause() {
        logger.info("Pausing {} on {}.", getClass().getSimpleName(), self);
        // Only isEnabled changes; the loop keeps running but sleeps instead of polling, and queued
        // messages stay in the queue.
        this.isEnabled.set(false);
    }

    @Override
    public void resume() {
        logger.info("Resuming {} on {}.", getClass().getSimpleName(), self);
        // Polling restarts on the loop's next pass, within one poll timeout.
        this.isEnabled.set(true);
    }
}
