/*
 * Provides the shared lifecycle for an optimization phase that spans a fixed window of consensus
 * instances, from startConsensusInstance to startConsensusInstance + maximumDuration - 1. The
 * manager calls onIteration once per instance. The first instance prints the phase and works off
 * the pending message list, and the last one either moves to the next phase or resets the loop.
 * Every hand-off to the manager (reset, finish, next phase, next confirmation phase) passes
 * through isStillActive, so at most one of them succeeds per phase object. Messages that reach a
 * phase which is no longer the manager's current one are passed back to the manager, and the
 * consensus and batch hooks are pass-throughs or no-ops for subclasses to override.
 */
package jallavex.optimization.phases;

import jallavex.communication.client.SendData;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.AspectOptimizer;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import de.evrevo.util.log.AspectLogger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractOptimizationPhase<M extends OptimizationManager, O extends AspectOptimizer, C extends OptimizationConfiguration>
        implements OptimizationPhase {

    protected final AspectLogger logger;

    protected final NodeIdentifier self;
    protected final ReplicaGroupManager groupManager;
    /**
     * Starts true and is cleared by the first call of isStillActive. Once it is false,
     * handleMessage ignores input and no further phase hand-off happens.
     */
    protected final AtomicBoolean active;
    protected final boolean automaticTransition;

    protected final M manager;
    protected final O optimizer;
    protected final C configuration;

    protected final int optimizationIteration;
    protected final OptimizationSender sender;
    /**
     * The list object is kept as passed in, not copied, and handlePendingMessages removes outdated
     * entries from it.
     */
    protected final List<OptimizationMessage> pendingMessages;
    protected final int startConsensusInstance;
    protected final int maximumDuration;

    /**
     * The last consensus instance passed to onIteration. It starts at startConsensusInstance - 1,
     * so the first regular call is not reported as a repeat.
     */
    protected int lastIteration;

    /**
     * Copied once from the configuration at construction; these fields do not follow later changes
     * to it.
     */
    protected int monitoringIntervalLength;
    protected int monitoringOffset;
    protected int distributionIntervalLength;
    protected int decisionIntervalLength;
    protected int reconfigurationStepLength;

    public AbstractOptimizationPhase(ReplicaGroupManager groupManager, boolean automaticTransition, M manager, O optimizer,
            C configuration, int optimizationIteration, OptimizationSender sender, List<OptimizationMessage> pendingMessages,
            int startConsensusInstance, int maximumDuration) {
        this.groupManager = groupManager;
        this.self = groupManager.getNodeIdentifier();
        this.logger = AspectLogger.getOptimizationLogger(self, this.getClass());
        this.active = new AtomicBoolean(true);
        this.automaticTransition = automaticTransition;
        this.manager = manager;
        this.optimizationIteration = optimizationIteration;
        this.sender = sender;
        this.optimizer = optimizer;
        this.pendingMessages = pendingMessages;
        this.configuration = configuration;

        this.startConsensusInstance = startConsensusInstance;
        this.lastIteration = startConsensusInstance - 1;
        this.maximumDuration = maximumDuration;

        this.monitoringIntervalLength = configuration.getMonitoringIntervalLength();
        this.monitoringOffset = configuration.getMonitoringOffset();
        this.distributionIntervalLength = configuration.getDistributionIntervalLength();
        this.decisionIntervalLength = configuration.getDecisionIntervalLength();
        this.reconfigurationStepLength = configuration.getReconfigurationStepLength();

        logger.debug("Started {}#{} in consensus instance {} on {}, which lasts for {} instances or until consensus instance {}.",
                this.getClass().getSimpleName(), optimizationIteration, startConsensusInstance, self, maximumDuration,
                startConsensusInstance + maximumDuration);
    }

    public void printExecution(int consensusInstance) {
        logger.aspectInfo(toString());
    }

    @Override
    public int getStartConsensusInstance() {
        return startConsensusInstance;
    }

    @Override
    public int getLastIteration() {
        return lastIteration;
    }

    @Override
    public int getMaximumDuration() {
        return maximumDuration;
    }

    public boolean isLastConsensusInstance(int consensusInstance) {
        // With start 100 and maximumDuration 10, the last instance is 109, so the window covers
        // exactly maximumDuration instances.
        return consensusInstance == (this.startConsensusInstance + this.maximumDuration - 1);
    }

    public boolean isFirstConsensusInstance(int consensusInstance) {
        return consensusInstance == this.startConsensusInstance;
    }

    public boolean isStartConsensusInstance(int consensusInstance) {
        return consensusInstance == this.startConsensusInstance;
    }

    /**
     * The base class handles no message type, so every message of the current, active phase
     * goes to the manager's out-of-context queue. Subclasses override this to handle their types.
     */
    @Override
    public void handleMessage(int consensusInstance, OptimizationMessage message) {
        // If this phase is no longer current, checkMessage has already passed the message to the
        // manager, so the early return only prevents a second handling here.
        checkMessage(consensusInstance, message);
        if (!this.active.get() || manager.getPhase() != this) {
            return;
        }

        // No type has its own case here, so every message falls through to default.
        switch (message.getType()) {
            default:
                logger.warn("{} can't handle {} message: {}", logIdentity(consensusInstance), message.getType(), message);
                manager.addOutOfContextMessage(message);
                break;
        }
    }

    /**
     * Does not stop the caller; handleMessage makes its own active and current-phase check after
     * this.
     */
    public void checkMessage(int consensusInstance, OptimizationMessage message) {
        if (!this.active.get()) {
            logger.debug("{} already finished. Ignoring message {} for instance {}.", this.getClass().getSimpleName(), message,
                    consensusInstance);
        } else if (manager.getPhase() != this) {
            manager.handleMessage(consensusInstance, message);
        }
    }

    protected boolean verifyActiveNode(int consensusInstance, OptimizationMessage message) {
        if (!groupManager.getCurrentView().isActive(message.getNode())) {
            logger.warn("{} received optimization message from {}, who is not in active view: {}! Ignoring message.",
                    logIdentity(consensusInstance), message.getNode(),
                    Arrays.toString(groupManager.getCurrentView().getActiveNodes().toArray()));
            return false;
        }
        return true;
    }

    protected boolean isStillActive(int consensusInstance) {
        // Despite the query-like name, this clears the flag: the first call returns true and every
        // later call returns false. That makes every phase hand-off happen at most once.
        boolean wasActive = this.active.getAndSet(false);
        if (!wasActive) {
            logger.warn("{} is still operating while being already terminated. Ignoring phase advancing operations!", logIdentity(consensusInstance));
        }
        return wasActive;
    }

    /**
     * Shares manager.reset with finishOptimizationLoop; the two differ only in log level and
     * message. The new loop starts at consensusInstance + 1.
     */
    protected void resetOptimizationLoop(int consensusInstance) {
        if (!isStillActive(consensusInstance)) {
            return;
        }
        logger.error("{} finished early and restarts its optimization loop in consensus instance {}.", logIdentity(consensusInstance),
                consensusInstance + 1);
        this.manager.reset(consensusInstance + 1);
    }

    protected void finishOptimizationLoop(int consensusInstance) {
        if (!isStillActive(consensusInstance)) {
            return;
        }
        logger.info("{} finished its optimization loop as planned and restarts the loop in consensus instance {}.", logIdentity(consensusInstance),
                consensusInstance + 1);
        this.manager.reset(consensusInstance + 1);
    }

    protected void transitionToNextPhase(int consensusInstance) {
        if (!isStillActive(consensusInstance)) {
            return;
        }
        logger.info("{} finished. Transition to next phase in consensus instance {}.", logIdentity(consensusInstance), consensusInstance + 1);
        this.manager.nextPhase(consensusInstance + 1);
    }

    protected void transitionToNextConfirmationPhase(int consensusInstance, OptimizationPlan optimizationPlan, int nextActionIndex) {
        if (!isStillActive(consensusInstance)) {
            return;
        }
        logger.info("{} finished. Transition to the next action ({}/{}) [{}] in consensus instance {}.", logIdentity(consensusInstance),
                nextActionIndex + 1, optimizationPlan.getActions().size(), optimizationPlan.getActions().get(nextActionIndex), consensusInstance + 1);
        this.manager.nextOptimizationConfirmationPhase(consensusInstance + 1, optimizationPlan, nextActionIndex);
    }

    protected String logConsensusStatistics(int consensusInstance) {
        return String.format("Start: %d, Max: %d, Current: %d", this.startConsensusInstance,
                this.startConsensusInstance + this.maximumDuration - 1, consensusInstance);
    }

    protected String logIdentity(int consensusInstance) {
        return String.format("%s::%d#%d (Start: %d, Max: %d, Current: %d)", this.getClass().getSimpleName(), self.getIdentifier(),
                this.optimizationIteration, this.startConsensusInstance, this.startConsensusInstance + this.maximumDuration - 1, consensusInstance);
    }

    @Override
    public ConsensusMessage onSendPropose(ConsensusMessage propose) {
        return propose;
    }

    @Override
    public ConsensusMessage onSendWrite(ConsensusMessage write) {
        return write;
    }

    @Override
    public ConsensusMessage onSendAccept(ConsensusMessage accept) {
        return accept;
    }

    @Override
    public ConsensusMessage onSendAccept(NodeIdentifier target, ConsensusMessage accept) {
        return accept;
    }

    @Override
    public SendData onSendServiceReply(SendData sendData) {
        return sendData;
    }

    @Override
    public void onIteration(int consensusInstance) {
        // A repeated or earlier instance is only logged. lastIteration is still overwritten with
        // it, so it can move backwards.
        if (this.lastIteration >= consensusInstance) {
            if (this.startConsensusInstance != this.lastIteration + 1) { // no warning while the phase is still in its initial state
                logger.warn("Optimization iteration {} was already triggered! Last iteration is {}.", consensusInstance, this.lastIteration);
            }
        }
        this.lastIteration = consensusInstance;

        // The last-instance check comes first, so with maximumDuration 1 the single instance
        // counts only as last. onFirstIteration then never runs, and pending messages are not
        // handled on that path.
        if (isLastConsensusInstance(consensusInstance)) {
            onLastIteration(consensusInstance);
        } else if (isFirstConsensusInstance(consensusInstance)) {
            onFirstIteration(consensusInstance);
        }
    }

    protected void onFirstIteration(int consensusInstance) {
        printExecution(consensusInstance);

        handlePendingMessages(consensusInstance);
    }

    protected void onLastIteration(int consensusInstance) {
        // Without automatic transition, reaching the end of the window counts as an early end and
        // resets the loop.
        if (this.automaticTransition) {
            transitionToNextPhase(consensusInstance);
        } else {
            resetOptimizationLoop(consensusInstance);
        }
    }

    /**
     * Messages from older iterations are dropped, and newer ones stay queued. Current ones are
     * handled but remain in the list. Once a pending message has ended this phase, the rest goes
     * to the phase that follows.
     */
    protected void handlePendingMessages(int consensusInstance) {
        Iterator<OptimizationMessage> iterator = this.pendingMessages.iterator();

        while (iterator.hasNext()) {
            OptimizationMessage message = iterator.next();

            // Checked for each message, because handleMessage may end this phase mid-loop.
            // Forwarded messages are not removed from this list.
            if (manager.getPhase() != this) {
                manager.handleMessage(consensusInstance, message);
            } else if (message.getOptimizationIteration() < this.optimizationIteration) {
                iterator.remove();
            } else if (message.getOptimizationIteration() > this.optimizationIteration) {
                // message is ahead, keep it pending
            } else {
                logger.error("Handling pendig message {}.", message);
                handleMessage(consensusInstance, message);
            }
        }
    }

    @Override
    public void onBatchExecuted(int consensusInstance, byte[][] commands, MessageContext[] consensusContexts, byte[][] replies) {
        // nothing to do
    }

    @Override
    public void onBatchProposed(int consensusInstance, byte[] proposal, byte[] proposalDigest, TOMMessage[] clientRequests) {
        // nothing to do
    }

    @Override
    public void onBatchDecided(int consensusInstance, FlexibleDecision decision) {
        // nothing to do
    }

    @Override
    public void onBatchDelivered(int consensusInstance, byte[][] commands, MessageContext[] contexts) {
        // nothing to do
    }

    @Override
    public String toString() {
        return String.format("%s%d (#%d %d-%d) {consensus %d} [view %s]", this.getClass().getSimpleName(), self.getIdentifier(),
                this.optimizationIteration, this.startConsensusInstance, (this.startConsensusInstance + this.maximumDuration - 1),
                this.lastIteration, this.groupManager.getCurrentView().getIndex());
    }
}
