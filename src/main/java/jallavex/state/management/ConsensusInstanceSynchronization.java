/*
 * Finds the consensus instance that a quorum of nodes agree on by running numbered synchronization
 * rounds. Each round gets a fresh number and an EqualValueSynchronization collector, the sender is
 * called with that number, and the loop then sleeps for a period that grows with each round.
 * Replies come in through addConsensusInstance for a given round. finish stops the loop and copies
 * that round's agreed value into result, which getResult then returns. A second constructor builds
 * an object that is already finished and holds a known value.
 */
package jallavex.state.management;

import jallavex.common.EqualValueSynchronization;
import jallavex.identity.NodeIdentifier;
import jallavex.state.message.ConsensusIdResponse;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsensusInstanceSynchronization implements Runnable {
    protected final Logger logger;
    protected final NodeIdentifier self;
    protected final ConsensusInstanceSynchronizationSender sender;
    /**
     * Number of the latest round opened. It starts at -1, so the first startInstance yields 0, and
     * incrementAndGet hands out a distinct number on every call.
     */
    protected final AtomicInteger synchronizationInstance;
    /**
     * Holds one collector per round number. The first constructor uses a ConcurrentHashMap; the
     * second uses an immutable empty map, so every lookup in that form returns null.
     */
    protected final Map<Integer, EqualValueSynchronization<Integer>> consensusInstances;
    protected final int requiredQuorumSize;
    protected final AtomicBoolean isRunning;
    protected final AtomicBoolean isFinished;
    /**
     * The agreed consensus instance. It is -2 until finish copies in a round's result, or it is
     * the value given to the second constructor.
     */
    protected int result;

    public ConsensusInstanceSynchronization(final NodeIdentifier self,
                                            final ConsensusInstanceSynchronizationSender sender,
                                            final int requiredQuorumSize) {
        this.self = self;
        // Appending the node identifier to the class name gives each node its own logger name.
        this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + self.getIdentifier());
        this.sender = sender;
        this.requiredQuorumSize = requiredQuorumSize;
        this.synchronizationInstance = new AtomicInteger(-1);
        this.consensusInstances = new ConcurrentHashMap<>();
        this.isRunning = new AtomicBoolean(true);
        this.isFinished = new AtomicBoolean(false);
        this.result = -2;
    }

    /**
     * The object is finished at once with a known consensus instance: it has no rounds, is not
     * running and uses a sender that only logs. getResult returns the argument immediately, and
     * run exits without sending anything.
     */
    public ConsensusInstanceSynchronization(final NodeIdentifier self, final int consensusInstance) {
        this.self = self;
        this.logger = LoggerFactory.getLogger(this.getClass().getSimpleName() + self.getIdentifier());
        this.sender = new NoConsensusInstanceSynchronizationSender(self);
        this.requiredQuorumSize = 1;
        this.synchronizationInstance = new AtomicInteger(-1);
        this.consensusInstances = Collections.emptyMap();
        this.isRunning = new AtomicBoolean(false);
        this.isFinished = new AtomicBoolean(true);
        this.result = consensusInstance;
    }

    /**
     * Returns null for a round that startInstance never opened, so the callers below then fail
     * with a NullPointerException.
     */
    protected EqualValueSynchronization<Integer> getConsensusInstances(final int synchronizationInstance) {
        return consensusInstances.get(synchronizationInstance);
    }

    public void addConsensusInstance(final int synchronizationInstance,
                                     final NodeIdentifier node,
                                     final int consensusInstance) {

        getConsensusInstances(synchronizationInstance).addValue(node, consensusInstance);
    }

    public boolean isQuorumReached(final int synchronizationInstance) {
        return getConsensusInstances(synchronizationInstance).isQuorumReached();
    }

    /**
     * Throws until that round's collector reports a quorum, so callers should check
     * isQuorumReached first.
     */
    public int getConsensusInstance(final int synchronizationInstance) {
        if (!isQuorumReached(synchronizationInstance)) {
            throw new IllegalStateException(
                    String.format("There is no quorum for synchronization instance %d reached yet!",
                            synchronizationInstance));
        }
        return getConsensusInstances(synchronizationInstance).getResult();
    }

    public int getResult() {
        if (!isFinished.get()) {
            throw new IllegalStateException("Synchronization not finished yet!");
        }

        return result;
    }

    /**
     * The number is taken before the collector is registered, and it is returned so the caller can
     * send it out. Replies for the round can be added only after this put.
     */
    public int startInstance() {
        final int instance = this.synchronizationInstance.incrementAndGet();
        this.consensusInstances.put(instance, new EqualValueSynchronization<>(this.self, this.requiredQuorumSize));
        return instance;
    }

    public int getActiveSynchronizationInstance() {
        return this.synchronizationInstance.get();
    }

    @Override
    public void run() {
        // The flag is checked once per round, so stop or finish ends the loop only after the
        // current sleep is over.
        while (isRunning.get()) {
            final int synchronizationInstance = startInstance();
            sender.sendInstanceSynchronizationRequest(synchronizationInstance);

            if (logger.isDebugEnabled()) {
                logger.debug("{} started consensus synchronization instance {}.",
                        logIdentity(),
                        synchronizationInstance);
            }

            // waits one second longer with every further synchronization instance
            try {
                // The wait is (round + 1) seconds. Round 0 waits 1000 ms and round 2 waits 3000
                // ms.
                Thread.sleep((synchronizationInstance + 1) * 1000);
            } catch (InterruptedException ignore) {
                // The interrupt flag is restored and run returns, which leaves isFinished false
                // and the result unset.
                logger.error("Interruption during sleep", ignore);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void handleConsensusIdResponse(ConsensusIdResponse response) {
    }

    public void finish(final int synchronizationInstance) {
        // getAndSet reads and clears the running flag in one atomic step, so when several finish
        // calls race, only the one that saw true gets past this guard.
        if (!isRunning.getAndSet(false) || isFinished.get()) {
            if (!isRunning.get()) {
                // cannot finish a non running synchronization
                logger.warn("Cannot finish consensus instance synchronization on {} in iteration {}, since " +
                                "it is not running anymore!",
                        this.self,
                        synchronizationInstance);
            } else if (isFinished.get()) {
                // cannot finish a finished synchronization
                logger.warn("Cannot finish consensus instance synchronization on {} in iteration {}, since " +
                                "it was already finished!",
                        this.self,
                        synchronizationInstance);
            }
            return;
        }

        // The round must have been opened by startInstance. result is written before the atomic
        // isFinished flag is set, so a thread that reads true in getResult also sees this value.
        this.result = consensusInstances.get(synchronizationInstance).getResult();
        isFinished.set(true);
    }

    public void stop() {
        // The loop ends without a result, so getResult keeps throwing.
        this.isRunning.set(false);
    }

    protected String logIdentity() {
        return String.format("%s#%d", this.getClass().getSimpleName(), self.getIdentifier());
    }
}
