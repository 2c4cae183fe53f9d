/*
 * Runs the leader side of ordering on a dedicated thread. The thread waits until this replica
 * coordinates the current view, then until no consensus instance is executing and proposing is
 * enabled, and then until enough client requests are queued. It then builds a proposal from the
 * request queue and hands it to the execution manager for the next instance. Each of the three
 * waits has its own lock and condition; the signal methods, the batch timer and close wake the
 * matching wait. With a single active replica it decides the instance locally instead of running
 * consensus. start launches the thread, and close ends it by clearing the running flag and waking
 * every wait.
 */
package jallavex.consensus.execution;

import jallavex.CheckedJallaVexException;
import jallavex.UncheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.clientsmanagement.ClientRequestQueue;
import jallavex.consensus.ConsensusEpoch;
import jallavex.consensus.DecisionHandler;
import jallavex.consensus.FlexibleConsensus;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.util.BatchBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexibleProposer implements Runnable, Closeable {

    /**
     * The logger name ends with the node identifier, so log output can be told apart per replica.
     */
    protected final Logger logger;

    protected final NodeIdentifier self;
    protected final ReplicaGroupManager groupManager;
    protected final ConsensusExecutionManager executionManager;
    protected final ClientRequestQueue clientsRequestQueue;
    protected final DecisionHandler decisionHandler;
    protected final Digester digester;
    /**
     * Enqueues the requests of a locally decided proposal in parallel. It is shut down when the
     * run loop exits.
     */
    protected final ExecutorService verifierExecutor;


    /**
     * Gates proposing. It starts false, so the run loop proposes nothing until resume is called.
     * pause clears it again.
     */
    protected final AtomicBoolean isEnabled;
    /**
     * Set by start and cleared by close. Every wait and every step of the run loop checks it
     * again, so the thread stops at its next check.
     */
    protected final AtomicBoolean isRunning;

    /**
     * One lock/condition pair per wait in run: leadership, permission to propose and queued
     * requests. A Condition can only be awaited or signalled while its own lock is held.
     */
    protected final ReentrantLock leaderLock = new ReentrantLock();
    protected final Condition isLeaderReplica = leaderLock.newCondition();

    protected final ReentrantLock messagesLock = new ReentrantLock();
    protected final Condition hasNewMessages = messagesLock.newCondition();

    protected final ReentrantLock proposeLock = new ReentrantLock();
    protected final Condition canPropose = proposeLock.newCondition();


    /**
     * Built once with the construction time from System.nanoTime() and passed to every Proposal.
     */
    protected final BatchBuilder batchBuilder = new BatchBuilder(System.nanoTime());


    /**
     * Holds a Timer only while the batch timer runs. It is null otherwise, which stopBatchTimer
     * relies on to cancel at most once.
     */
    protected Timer batchTimer = null;

    public FlexibleProposer(ReplicaGroupManager groupManager, ConsensusExecutionManager executionManager,
                            ClientRequestQueue clientsRequestQueue, DecisionHandler decisionHandler) {
        this.groupManager = groupManager;
        this.self = groupManager.getConfiguration().getStaticConfiguration().getIdentifier();
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());

        this.executionManager = executionManager;

        this.clientsRequestQueue = clientsRequestQueue;

        this.decisionHandler = decisionHandler;

        try {
            // The configured hash algorithm and provider must exist. Otherwise construction fails
            // with an unchecked exception.
            this.digester = new Digester(groupManager.getConfiguration().getHashAlgorithm(),
                    groupManager.getConfiguration().getHashAlgorithmProvider());
        } catch (NoSuchAlgorithmException cause) {
            throw new UncheckedJallaVexException("Could not initialize execution manager!", cause);
        }
        int nettyWorkers = this.groupManager.getConfiguration().getCommunicationConfiguration().getNumNettyWorkers();
        // A non-positive worker count falls back to the processor count. For example, 0 workers on
        // a machine with 8 processors gives a pool of parallelism 8.
        this.verifierExecutor = Executors.newWorkStealingPool(nettyWorkers > 0 ? nettyWorkers : Runtime.getRuntime().availableProcessors());


        this.isRunning = new AtomicBoolean(false);
        this.isEnabled = new AtomicBoolean(false);

        logger.info("Created {} on {}.", getClass().getSimpleName(), self);
    }


    public void start() {
        logger.info("Starting {} on {}.", getClass().getSimpleName(), self);

        isRunning.set(true);
        // Names the thread Coordinator followed by the node identifier, for example Coordinator3.
        new Thread(this, String.format("Coordinator%d", self.getIdentifier())).start();
    }

    @Override
    public void close() throws IOException {
        logger.info("Closing {} on {}.", getClass().getSimpleName(), self);

        // Every condition is signalled so the thread leaves its current wait and sees the cleared
        // flag.
        isRunning.set(false);
        signalIsLeader();
        signalCanPropose();
        signalNewMessages();

        stopBatchTimer();
    }

    public void pause() {
        logger.debug("Pausing {} on {}.", getClass().getSimpleName(), self);

        proposeLock.lock();
        try {
            isEnabled.set(false);
        } finally {
            proposeLock.unlock();
        }
    }

    public void resume() {
        logger.debug("Resuming {} on {}.", getClass().getSimpleName(), self);
        // Setting the flag and signalling under proposeLock means the run thread is either before
        // its check or already waiting, so a resume cannot slip between its check and its await.
        proposeLock.lock();
        try {
            isEnabled.set(true);

            canPropose.signalAll();
        } finally {
            proposeLock.unlock();
        }
    }

    /**
     * Re-evaluated on each call against the current view, so a change of coordinator takes effect
     * at the next check.
     */
    protected boolean isLeader() {
        return groupManager.getCurrentView().getCoordinator().equals(self);
    }

    /**
     * A negative instance number means no consensus is executing.
     */
    protected boolean isConsensusExecuting() {
        return executionManager.getCurrentlyExecutingConsensusInstance() >= 0;
    }

    public void signalNewMessages() {
        // Holding the lock is required to signal, and it orders the signal after the run loop's
        // check-then-await. Only the run loop awaits this condition.
        messagesLock.lock();
        try {
            hasNewMessages.signal();
        } finally {
            messagesLock.unlock();
        }
    }

    public void signalCanPropose() {
        proposeLock.lock();
        try {
            // signalAll wakes every waiter, unlike the single signal used for the other two
            // conditions.
            canPropose.signalAll();
        } finally {
            proposeLock.unlock();
        }
    }

    public void signalIsLeader() {
        leaderLock.lock();
        try {
            isLeaderReplica.signal();
        } finally {
            leaderLock.unlock();
        }
    }

    protected void startBatchTimer() {
        // A timeout of -1 turns the batch timer off; then only external signals end the wait for a
        // full batch. A timeout of 0 needs no timer, since a partly filled batch is proposed at once.
        if (groupManager.getConfiguration().getCommunicationConfiguration().getBatchTimeout() > 0) {
            batchTimer = new Timer();
            // Runs with no initial delay and a period equal to the batch timeout. For example,
            // with a timeout of 100 ms and the last request received at t=1000, a run at t=1100 or
            // later signals, provided requests are still queued.
            batchTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (clientsRequestQueue.hasRequests()
                            && System.currentTimeMillis() - clientsRequestQueue.getLastReceptionTime() >= groupManager.getConfiguration().getCommunicationConfiguration().getBatchTimeout()) {
                        logger.debug("Signaling proposer thread!!");
                        signalNewMessages();
                    }
                }
            }, 0, groupManager.getConfiguration().getCommunicationConfiguration().getBatchTimeout());

        }
    }

    protected void stopBatchTimer() {
        if (batchTimer != null) {
            batchTimer.cancel();
            batchTimer = null;
        }
    }


    @Override
    public void run() {

        logger.debug("Tom coordinator started on {}!", self);
        startBatchTimer();
        // Each pass makes at most one proposal. Every wait below is a single await, so any signal
        // ends it, and the conditions are checked again before proposing.
        while (isRunning.get()) {
            logger.trace("Replica {} waits to become the leader.", self);
            leaderLock.lock();
            try {
                logger.debug("Next leader for upcoming consensus #{}: {}",
                        executionManager.getLastDecidedConsensusInstance() + 1,
                        groupManager.getCurrentView().getCoordinator());
                // Waits only when not leader. A wake-up from close or a stray signal also passes,
                // which is why leadership is checked again below.
                if (isRunning.get() && !isLeader()) {
                    isLeaderReplica.awaitUninterruptibly();
                }
            } finally {
                leaderLock.unlock();
            }
            if (!isRunning.get()) {
                break;
            }

            logger.trace("Replica {} waits for currently consensus#{} to finish.",
                    self, executionManager.getCurrentlyExecutingConsensusInstance());
            proposeLock.lock();
            try {
                // Blocks while an instance is still executing or proposing is paused. The first
                // case is released by signalCanPropose and the second by resume.
                if (isRunning.get() && (isConsensusExecuting() || !isEnabled.get())) {
                    if (isConsensusExecuting()) {
                        logger.debug("Proposer on {} is waiting until currently running  consensus {} finished.",
                                self, executionManager.getCurrentlyExecutingConsensusInstance());
                    } else if (!isEnabled.get()) {
                        logger.debug("Proposer on {} is waiting until proposer is resumed!", self);
                    }
                    canPropose.awaitUninterruptibly();
                }
            } finally {
                proposeLock.unlock();
            }
            if (!isRunning.get()) {
                break;
            }
            // Leadership may have moved during the previous wait, so the pass restarts at the
            // leader wait.
            if (!isLeader()) continue;


            logger.debug("Replica {} is the current leader and checks for requests to propose.", self);
            messagesLock.lock();
            try {
                // Waits while the queue is empty or, with a positive batch timeout, while the
                // batch is not full. For example, with a timeout of 100, a maximum of 400 and 50
                // queued requests, it waits for the timer or a signal; with a timeout of 0 it
                // proposes the 50 at once.
                if (isRunning.get() && (!clientsRequestQueue.hasRequests()
                        || (groupManager.getConfiguration().getCommunicationConfiguration().getBatchTimeout() > 0
                        && clientsRequestQueue.size() < groupManager.getConfiguration().getCommunicationConfiguration().getMaxBatchSize()))) {
                    hasNewMessages.awaitUninterruptibly();
                }
            } finally {
                messagesLock.unlock();
            }
            logger.debug("There are {} messages to propose.", clientsRequestQueue.size());

            if (!isRunning.get())
                break;

            // Rechecks all three conditions because the waits above can end through a signal
            // without the condition holding.
            if (isLeader() && clientsRequestQueue.hasRequests() && !isConsensusExecuting()) {
                // The next instance follows the last decided one. For example, last decided 41
                // gives 42.
                int currentConsensusInstance = executionManager.getLastDecidedConsensusInstance() + 1;

                executionManager.setCurrentConsensus(currentConsensusInstance);
                Proposal proposal = createProposal();
                if (proposal == null) {
                    // Nothing was proposed, so the instance is free for the next proposal.
                    executionManager.setNoCurrentConsensus();
                    continue;
                }

                // With one active replica no other node takes part, so the instance is decided
                // locally and never passed to startConsensus.
                if (groupManager.getCurrentView().getActiveNodeCount() == 1) {
                    logger.debug("There is only one replica, bypassing consensus.");
                    FlexibleConsensus consensus = executionManager.getConsensus(currentConsensusInstance);

                    // Blocks until every request of the proposal has been handed to the client
                    // queue's enqueue.
                    addRequestsToClientManager(proposal.getDeserializedValue());

                    // Marks the proposal as proposed, writes its value into epoch 0 and decides
                    // that epoch directly. The loop then continues to the next pass.
                    consensus.proposed(proposal, true);
                    ConsensusEpoch epoch = consensus.getOrCreateEpoch(0, groupManager);
                    consensus.addWritten(consensus.getProposal().getValue());

                    FlexibleDecision decision = epoch.decide(true);

                    logger.debug("Single replica decieded {}.", decision);
                    continue;
                }

                executionManager.startConsensus(currentConsensusInstance, proposal);
            }
        }
        // Reached only after isRunning is cleared. It releases the timer and the verifier pool.
        stopBatchTimer();
        verifierExecutor.shutdown();

        logger.info("TotalOrderMulticast stopped.");
    }

    protected void addRequestsToClientManager(TOMMessage[] requests) {
        // Counts one per request. An empty array gives a count of 0, and await returns
        // immediately.
        CountDownLatch latch = new CountDownLatch(requests.length);
        for (TOMMessage request : requests) {
            verifierExecutor.submit(() -> {
                try {
                    clientsRequestQueue.enqueue(request, false);
                } catch (Exception cause) {
                    logger.error("Error while validating requests", cause);
                } finally {
                    // Counting down in finally means a failing enqueue still releases the wait
                    // below.
                    latch.countDown();
                }
            });
        }
        try {
            // An interrupt ends the wait early and the method returns while some requests may
            // still be in progress.
            latch.await();
        } catch (InterruptedException ignore) {
            logger.warn("Interrupted while waiting for request verification!");
        }
    }


    public Proposal createProposal() {
        // Takes at most the configured maximum batch size. The returned list may be smaller.
        List<TOMMessage> pendingRequests = clientsRequestQueue.getRequests(groupManager.getConfiguration().getCommunicationConfiguration().getMaxBatchSize());

        logger.info("Replica {} creates a proposal with {} client requests.", self, pendingRequests.size());
        try {
            return new Proposal(pendingRequests, groupManager, batchBuilder);
        } catch (CheckedJallaVexException cause) {
            logger.error("Could not create proposal!", cause);
            // Callers get null on failure. Only an optimization request whose content can't be
            // read fails the batch, so the other requests go back for a later proposal.
            pendingRequests.forEach(request -> request.alreadyProposed = request.getReqType() == TOMMessageType.OPTIMIZATION);
            return null;
        }
    }
}
