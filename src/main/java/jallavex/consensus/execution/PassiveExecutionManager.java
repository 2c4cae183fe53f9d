/*
 * Follows consensus instances from incoming PROPOSE and ACCEPT messages, running one instance at a
 * time through a SimpleConsensusValidation. Two counters hold the state, each -1 for none: the
 * instance in progress and the last decided one. A PROPOSE starts the next instance. ACCEPTs for
 * that instance are fed to its validation until it reports a decision, which advances the last
 * decided instance and frees the slot. Messages for later instances are buffered as out-of-context
 * messages and replayed by processOutOfContext, which runs after every handled message.
 * consensusesLock is always taken before outOfContextLock.
 */
package jallavex.consensus.execution;

import jallavex.consensus.DecisionHandler;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassiveExecutionManager {
    protected final Logger logger;

    protected final NodeIdentifier self;

    protected ReplicaGroupManager groupManager;

    protected final DecisionHandler decisionHandler;
    /**
     * -1 while no instance is running. Otherwise it is the only instance whose ACCEPT messages are
     * processed.
     */
    protected final AtomicInteger currentConsensusInstance;
    /**
     * Stays -1 until the first decision. While both counters are -1, a PROPOSE for any instance
     * number may start.
     */
    protected final AtomicInteger lastDecidedConsensusInstance;

    /**
     * Holds one validation per started instance, keyed by instance number. Entries are dropped by
     * removeConsensus.
     */
    protected final Map<Integer, SimpleConsensusValidation> consensuses;

    /**
     * Both locks are reentrant, so nested locking on one thread works: handleMessage calls
     * addOutOfContextMessage, and processOutOfContext calls handleMessage.
     */
    protected ReentrantLock consensusesLock = new ReentrantLock();

    //messages that are received out of context (according to each consensus)
    protected Map<Integer, List<ConsensusMessage>> outOfContext = new HashMap<>();
    /**
     * Keeps one PROPOSE per instance, and a later one for the same number replaces the earlier.
     * Other message types are kept in lists per instance.
     */
    protected Map<Integer, ConsensusMessage> outOfContextProposes = new HashMap<>();

    protected ReentrantLock outOfContextLock = new ReentrantLock();

    protected final AtomicBoolean isEnabled;
    /**
     * Lower bound of the sweep in removeConsensus. It starts at 0.
     */
    protected int lastRemovedConsensusInstance = 0;

    public PassiveExecutionManager(ReplicaGroupManager groupManager, DecisionHandler decisionHandler,
                                   OptimizationManager optimizationManager) {
        this.groupManager = groupManager;
        this.self = groupManager.getNodeIdentifier();
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());

        this.decisionHandler = decisionHandler;

        this.consensuses = new HashMap<>();
        this.currentConsensusInstance = new AtomicInteger(-1);
        this.lastDecidedConsensusInstance = new AtomicInteger(-1);

        // Starts enabled, so isRunning is true right after construction.
        this.isEnabled = new AtomicBoolean(true);

        logger.info("Created {} on {}.", getClass().getSimpleName(), self);
    }

    public void start() {
        logger.info("Starting {} on {}.", getClass().getSimpleName(), self);
    }

    public void close() throws IOException {
        logger.info("Closing {} on {}.", getClass().getSimpleName(), self);

        // close and pause only clear the flag that isRunning reports.
        isEnabled.set(false);
    }

    public boolean isRunning() {
        return isEnabled.get();
    }

    public void pause() {
        logger.info("Pausing {} on {}.", getClass().getSimpleName(), self);

        isEnabled.set(false);
    }

    public void resume() {
        logger.info("Resuming {} on {}.", getClass().getSimpleName(), self);

        isEnabled.set(true);
    }

    protected void clearOutOfContextMessages() {
        outOfContextLock.lock();

        try {
            outOfContextProposes.clear();
            outOfContext.clear();
        } finally {
            outOfContextLock.unlock();
        }
    }

    public void addOutOfContextMessage(ConsensusMessage message) {
        logger.debug("Replica {} adds message {} to the out of context messages.", self, message);
        outOfContextLock.lock();
        try {
            // propose message type
            if (message.getType() == MessageFactory.PROPOSE) {
                outOfContextProposes.put(message.getNumber(), message);
            } else {
                // Non-propose messages are appended in arrival order and replayed from the head of
                // each instance's list.
                List<ConsensusMessage> messages = outOfContext.get(message.getNumber());
                if (messages == null) {
                    messages = new LinkedList<>();
                    outOfContext.put(message.getNumber(), messages);
                }
                messages.add(message);
            }
        } finally {
            outOfContextLock.unlock();
        }
    }

    /**
     * Returns the validation stored for the instance, or null if there is none. It also drops
     * every entry from lastRemovedConsensusInstance up to the instance. For example, with the
     * bound at 0, removeConsensus(5) removes 5 and 0 to 4 and moves the bound to 5;
     * removeConsensus(8) then removes 8 and 5 to 7.
     */
    public SimpleConsensusValidation removeConsensus(int consensusInstance) {
        logger.debug("Replica {} removes all currently active consensus instances up to consensus {}.", self, consensusInstance);
        consensusesLock.lock();
        SimpleConsensusValidation result = consensuses.remove(consensusInstance);
        try {
            for (int i = lastRemovedConsensusInstance; i < consensusInstance; i++) {
                consensuses.remove(i);
            }
            lastRemovedConsensusInstance = consensusInstance;
        } finally {
            consensusesLock.unlock();
        }
        outOfContextLock.lock();
        try {
            // Only this instance's buffered messages are dropped here. removeOutOfContexts drops
            // everything up to a bound.
            outOfContextProposes.remove(consensusInstance);
            outOfContext.remove(consensusInstance);
        } finally {
            outOfContextLock.unlock();
        }
        return result;
    }

    public void removeOutOfContexts(int consensusInstance) {
        logger.debug("Replica {} removes all out of context messages up to consensus {}.", self, consensusInstance);
        outOfContextLock.lock();
        try {
            // Copies the keys first, so entries are removed without changing the key set being
            // iterated.
            Integer[] keys = new Integer[outOfContextProposes.keySet().size()];
            outOfContextProposes.keySet().toArray(keys);
            for (int i = 0; i < keys.length; i++) {
                // The bound is inclusive. For example, with buffered instances 3, 5 and 6, a bound
                // of 5 removes 3 and 5 and keeps 6.
                if (keys[i] <= consensusInstance) {
                    outOfContextProposes.remove(keys[i]);
                }
            }

            keys = new Integer[outOfContext.keySet().size()];
            outOfContext.keySet().toArray(keys);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] <= consensusInstance) {
                    outOfContext.remove(keys[i]);
                }
            }
        } finally {
            outOfContextLock.unlock();
        }
    }

    public int getCurrentlyExecutingConsensusInstance() {
        return currentConsensusInstance.get();
    }

    public int getLastDecidedConsensusInstance() {
        return lastDecidedConsensusInstance.get();
    }

    /**
     * Records the decision, frees the slot for the next PROPOSE and drops buffered messages up to
     * and including the decided instance.
     */
    public void onConsensusDecision(int currentConsensusInstance) {
        this.lastDecidedConsensusInstance.set(currentConsensusInstance);
        this.currentConsensusInstance.set(-1);
        removeOutOfContexts(currentConsensusInstance);
    }

    public void handleMessage(ConsensusMessage message) {
        logger.debug("Replica {} checks if message {} can be execute now.", self, message);
        consensusesLock.lock();
        try {
            // propose message type
            if (message.getType() == MessageFactory.PROPOSE) {
                // Normal case: the PROPOSE is for the instance right after the last decided one,
                // and no instance is running.
                if (message.getNumber() == lastDecidedConsensusInstance.get() + 1 && currentConsensusInstance.get() == -1) {
                    logger.debug("Replica {} starts consensus {}.", self, message.getNumber());
                    consensuses.put(message.getNumber(), new SimpleConsensusValidation(groupManager, message, decisionHandler));
                    currentConsensusInstance.set(message.getNumber());
                } else if (lastDecidedConsensusInstance.get() == -1 && currentConsensusInstance.get() == -1) {
                    logger.debug("Replica {} starts consensus {}.", self, message.getNumber());
                    consensuses.put(message.getNumber(), new SimpleConsensusValidation(groupManager, message, decisionHandler));
                    currentConsensusInstance.set(message.getNumber());
                } else if (message.getNumber() > lastDecidedConsensusInstance.get()) {
                    logger.debug("Message {} is ahead (last: {}, current {}) and will be stored in the out of context messages.",
                            message, lastDecidedConsensusInstance, currentConsensusInstance);
                    outOfContextLock.lock();
                    try {
                        addOutOfContextMessage(message);
                    } finally {
                        outOfContextLock.unlock();
                    }
                } else {
                    logger.debug("Message {} is outdated and will be discarded!", message);
                }
            // accept message type
            } else if (message.getType() == MessageFactory.ACCEPT) {
                // The validation exists because the current instance is set together with its
                // entry. A true result means the instance is decided.
                if (message.getNumber() == currentConsensusInstance.get()) {
                    if (consensuses.get(message.getNumber()).processAcceptMessage(message)) {
                        onConsensusDecision(message.getNumber());
                    }
                } else if (message.getNumber() > lastDecidedConsensusInstance.get()) {
                    logger.debug("Message {} is ahead and will be stored in the out of context messages.", message);
                    outOfContextLock.lock();
                    try {
                        addOutOfContextMessage(message);
                    } finally {
                        outOfContextLock.unlock();
                    }

                } else {
                    logger.debug("Message {} is outdated and will be discarded!", message);
                }
            } else {
                logger.debug("Message {} is outdated and will be discarded!", message);
            }
        } finally {
            consensusesLock.unlock();
        }
        // Runs after the lock is released. Together with the call back into handleMessage, this
        // keeps replaying buffered messages until none applies.
        processOutOfContext();
    }

    public void processOutOfContext() {
        consensusesLock.lock();
        outOfContextLock.lock();
        try {
            // Handles at most one buffered message per call. The handleMessage it calls invokes
            // this method again, so the list drains one message at a time.
            if (outOfContext.containsKey(currentConsensusInstance.get())) {
                if (outOfContext.get(currentConsensusInstance.get()).size() > 0) {
                    // Removes from the head, so buffered messages are replayed in arrival order.
                    handleMessage(outOfContext.get(currentConsensusInstance.get()).remove(0));
                } else {
                    // An emptied list is removed, so the next call can move on to the propose
                    // branches.
                    outOfContext.remove(currentConsensusInstance.get());
                }
            } else if (currentConsensusInstance.get() == -1 && outOfContextProposes.containsKey(lastDecidedConsensusInstance.get() + 1)) {
                // The PROPOSE is read, not removed. It stays buffered until a decision removes it,
                // and the instance it starts stops this branch from firing again.
                handleMessage(outOfContextProposes.get(lastDecidedConsensusInstance.get() + 1));
            } else if (currentConsensusInstance.get() == -1 && lastDecidedConsensusInstance.get() == -1 && outOfContextProposes.size() > 0) {
                int min = Integer.MAX_VALUE;
                for (Integer consensusInstance : outOfContextProposes.keySet()) {
                    if (consensusInstance < min) {
                        min = consensusInstance;
                    }
                }
                if (outOfContextProposes.containsKey(min)) {
                    logger.debug("Processing minimal out of context propose for consensus {}.", min);
                    handleMessage(outOfContextProposes.get(min));
                }
            }
        } finally {
            outOfContextLock.unlock();
            consensusesLock.unlock();
        }
    }
}
