/*
 * Runs one replica's side of total-order multicast. Incoming system messages are routed by type to
 * consensus execution, optimization, leader-change synchronization, forwarded-request handling or
 * state management. Client service messages are either delivered unordered or queued for ordering.
 * Each decision passes through handleDecision, which pauses consensus execution while ordered
 * optimization messages and delivery are handled. Group, state and consensus-instance
 * synchronizations and replica transitions are tracked in nullable fields: starting one pauses
 * execution, and finishing one resumes execution or hands control to the process still pending.
 * System messages that arrive while the replica is not running are deferred and replayed by start
 * or reinitialize.
 */
package jallavex.tom.flex;

import jallavex.clientsmanagement.DefaultFlexibleClientsManager;
import jallavex.clientsmanagement.FlexibleClientsManager;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.SystemMessage;
import jallavex.consensus.Consensus;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.consensus.execution.ConsensusExecutionManager;
import jallavex.consensus.execution.DefaultConsensusExecutionManager;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.action.group.ReplicaTransitionCallback;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.optimization.latencies.message.ProbeClientResponseMessage;
import jallavex.optimization.latencies.message.ProbeServerResponseMessage;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.server.FlexRecoverable;
import jallavex.service.ServiceMessageHandler;
import jallavex.service.delivery.DefaultFlexibleDeliveryManager;
import jallavex.service.delivery.FlexibleDeliveryManager;
import jallavex.state.ServiceState;
import jallavex.state.StateProof;
import jallavex.state.StateSynchronizationReceiver;
import jallavex.state.checkpoint.Checkpoint;
import jallavex.state.decisionlog.DecisionProof;
import jallavex.state.management.ConsensusInstanceSynchronization;
import jallavex.state.management.StateManager;
import jallavex.state.message.StateManagementMessage;
import jallavex.state.replica.OptimizedReplicaState;
import jallavex.state.replica.ReplicaState;
import jallavex.state.transfer.StateTransfer;
import jallavex.synchronization.DefaultFlexibleSynchronizer;
import jallavex.synchronization.FlexibleSynchronizer;
import jallavex.synchronization.GroupSynchronization;
import jallavex.tom.core.messages.ForwardedMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.leaderchange.LCMessage;
import jallavex.tom.server.PositiveVerifier;
import jallavex.tom.server.RequestVerifier;
import jallavex.tom.util.PrintDebugInfoOnShutdownThread;
import jallavex.transition.ReplicaTransition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Besides multicasting, the class is the callback target for every sub-manager it builds. The
 * constructor passes this to them, so they report proposals, decisions, checkpoints and
 * synchronization progress back here.
 */
public class FlexibleTotalOrderMulticast<R extends OptimizedReplicaState, S extends ServiceState> extends CommunicatingTotalOrderMulticast implements TotalOrderMulticast, StateSynchronizationReceiver<R, S> {
    protected final ConsensusExecutionManager executionManager;
    protected final FlexibleDeliveryManager deliveryManager;
    protected final FlexibleClientsManager clientsManager;
    protected final FlexibleSynchronizer synchronizer;
    protected final StateManager stateManager;

    protected final ServiceMessageHandler serviceMessageHandler;
    protected final OptimizationManager optimizationManager;
    protected final FlexRecoverable<R, S> recoverable;

    /**
     * Holds system messages received while not running, in arrival order. The synchronized wrapper
     * lets handleSystemMessage add entries while handleDeferredSystemMessages removes them.
     */
    protected final List<SystemMessage> deferredSystemMessages;
    protected final List<TOMMessage> deferredServiceMessages;
    /**
     * Non-null exactly while a state transfer is in progress. Set by initiateStateSynchronization
     * and cleared in finishStateSynchronization before the follow-up step runs.
     */
    protected StateTransfer<R, S> stateSynchronization;
    /**
     * Non-null while the replica is agreeing on its last decided instance. Leader-change messages
     * are dropped during that time.
     */
    protected ConsensusInstanceSynchronization consensusInstanceSynchronization;

    /**
     * Non-null while a group synchronization is in progress. finishStateSynchronization checks it
     * to decide whether to resume that synchronization instead of execution.
     */
    protected GroupSynchronization groupSynchronization;
    /**
     * The pending replica transition, if any. It is finished either directly or after a state or
     * consensus-instance synchronization completes.
     */
    protected ReplicaTransition replicaTransition;

    public FlexibleTotalOrderMulticast(final ReplicaGroupManager groupManager,
                                       final FlexibleServerCommunicationSystem communication,
                                       final OptimizationManager optimizationManager,
                                       final ServiceMessageHandler serviceMessageHandler,
                                       final RequestVerifier requestVerifier,
                                       final FlexRecoverable<R, S> recoverable) {
        // The sub-managers below are built in dependency order: the clients manager first because
        // the execution manager takes it, and the execution manager before the synchronizer, which
        // takes it too.
        super(groupManager, communication);

        this.serviceMessageHandler = serviceMessageHandler;
        this.optimizationManager = optimizationManager;
        // Without a request verifier, a PositiveVerifier is used instead.
        this.clientsManager = new DefaultFlexibleClientsManager(groupManager,
                communication.getClientCommunication(),
                this,
                requestVerifier != null ? requestVerifier : new PositiveVerifier());
        this.executionManager = new DefaultConsensusExecutionManager(groupManager,
                communication,
                clientsManager,
                this,
                this,
                this,
                optimizationManager);
        this.synchronizer = new DefaultFlexibleSynchronizer(groupManager,
                communication,
                this,
                executionManager,
                this,
                this);
        // The recoverable service builds the state manager, so the service decides how state is
        // stored and transferred.
        this.stateManager = recoverable.createStateManager(groupManager,
                communication,
                optimizationManager,
                this,
                this,
                this,
                this);
        this.recoverable = recoverable;

        this.deferredSystemMessages = Collections.synchronizedList(new ArrayList<>());
        this.deferredServiceMessages = Collections.synchronizedList(new ArrayList<>());
        this.deliveryManager = new DefaultFlexibleDeliveryManager(groupManager,
                serviceMessageHandler,
                this);

        logger.info("Created {} on {}.", getClass().getSimpleName(), self);
    }

    @Override
    public void start() {
        // The running flag is set before the deferred messages are drained, so handleSystemMessage
        // processes them instead of deferring them again.
        isRunning.set(true);
        executionManager.start();
        deliveryManager.start();
        stateManager.start();

        handleDeferredSystemMessages();
    }

    @Override
    public void reinitialize() {
        if (isRunning.get()) {
            resumeExecution();
            handleDeferredSystemMessages();

            executionManager.processOutOfContext();
        }
    }

    protected void handleDeferredSystemMessages() {
        // The queue is first drained into a local list, removing from index 0 to keep arrival
        // order. Any message deferred again while these are handled stays queued for the next
        // drain rather than being picked up in this loop.
        final List<SystemMessage> messagesToHandle = new ArrayList<>();

        while (deferredSystemMessages.size() > 0) {
            messagesToHandle.add(deferredSystemMessages.remove(0));
        }

        logger.warn("There are {} deferred messages! Handling {}...", messagesToHandle.size(), messagesToHandle);

        for (SystemMessage message : messagesToHandle) {
            handleSystemMessage(message);
        }
    }

    @Override
    public void close() throws IOException {
        // The flag is cleared before the managers close, so system messages that arrive during
        // shutdown are deferred instead of reaching closed components.
        isRunning.set(false);

        deliveryManager.close();
        clientsManager.close();
        executionManager.close();
        synchronizer.close();
        stateManager.close();
    }

    /**
     * Pauses delivery, consensus and client handling. resumeExecution restarts them in the reverse
     * order.
     */
    protected void stopExecution() {
        deliveryManager.pause();
        executionManager.pause();
        clientsManager.pause();
    }

    protected void resumeExecution() {
        clientsManager.resume();
        executionManager.resume();
        deliveryManager.resume();
    }

    /**
     * Pauses only the consensus execution manager. handleDecision uses this around its
     * post-decision steps.
     */
    protected void stopConsensusExecution() {
        executionManager.pause();
    }

    protected void resumeConsensusExecution() {
        executionManager.resume();
    }

    /**
     * Pauses delivery together with the clients manager, leaving consensus execution running.
     */
    protected void stopDelivery() {
        deliveryManager.pause();
        clientsManager.pause();
    }
    protected void resumeDelivery() {
        deliveryManager.resume();
        clientsManager.resume();
    }

    @Override
    public void handleSystemMessage(final SystemMessage message) {
        // The inherited delay runs for every system message, including ones that end up deferred
        // or discarded.
        delaySystemMessage();

        if (!isRunning.get()) {
            logger.warn("{} is not running, deferring system message: {}", getClass().getSimpleName(), message);
            // Deferred messages skip the authentication check here. It runs when they are replayed
            // through this method after start.
            deferredSystemMessages.add(message);

            if (message instanceof ConsensusMessage) {
                final ConsensusMessage consensusMessage = (ConsensusMessage) message;

                // Probes in consensus messages are answered even while stopped, so latency
                // measurements still get a reply from this replica.
                checkAndHandleConsensusMessageProbe(consensusMessage);
            }

            return;
        } else if (logger.isDebugEnabled()) {
            logger.debug("Received system message: {}", message);
        }

        if (!message.authenticated) {
            logger.warn("Received unauthenticated message {} from {}. Discarding the message.", message, message.getSender());
            return;
        }

        if (message instanceof ConsensusMessage) {
            final ConsensusMessage consensusMessage = (ConsensusMessage) message;

            checkAndHandleConsensusMessageProbe(consensusMessage);
            executionManager.handleMessage(consensusMessage);
        } else if (message instanceof OptimizationMessage) {
            // Optimization messages are tagged with the last decided instance at the time they
            // arrive.
            optimizationManager.handleMessage(getLastDecidedConsensusInstance(), (OptimizationMessage) message);
        } else if (message instanceof LCMessage) {
            final LCMessage synchronizationMessage = (LCMessage) message;

            logger.info("Received synchronization message {} from {}.", synchronizationMessage, synchronizationMessage.getSender());
            // Leader-change messages are dropped, not deferred, while the last decided instance is
            // being synchronized.
            if (!isConsensusInstanceSynchronizationOngoing()) {
                synchronizer.handleSynchronizationMessage(synchronizationMessage);
            } else {
                logger.info("Replica is synchronizing consensus instance. Dropping message: {} from {}.", synchronizationMessage, synchronizationMessage.getSender());
            }
        } else if (message instanceof ForwardedMessage) {
            final TOMMessage request = ((ForwardedMessage) message).getRequest();

            // A forwarded message is unwrapped and its client request is processed as if a client
            // had sent it directly.
            requestReceived(request);
        } else if (message instanceof StateManagementMessage) {
            stateManager.handleMessage((StateManagementMessage) message);
        } else {
            logger.warn("Received unknown message {} from {}.", message, message.getSender());
        }
    }

    protected void checkAndHandleConsensusMessageProbe(final ConsensusMessage message) {
        // Replies to the probe's source only when the probe's target is a member of the current
        // view. A probe for a replica outside the view gets no answer.
        if (message.getProbe() != null) {
            final MeasuringProbe probe = message.getProbe();

            if (groupManager.getCurrentView().isAnyMember(probe.getTarget())) {
                communication.send(probe.getSource(), new ProbeServerResponseMessage(self, probe.getOptimizationIteration(), probe));

                logger.debug("Sent ServerProbeResponse to probe {}.", probe);
            }
        }
    }

    @Override
    public void processOutOfContext() {
        executionManager.processOutOfContext();
    }

    @Override
    public void handleServiceMessage(final TOMMessage message) {
        logger.debug("Received service message: {}", message);

        // View requests are answered before the running check and before the service delay, so
        // clients can learn the view even from a stopped replica.
        if (message.getReqType().equals(TOMMessageType.VIEW_REQUEST)) {
            replyViewResponse(message);
            return;
        }

        if (!isRunning.get()) {
            logger.warn("{} is not running, dropping service message: {}", getClass().getSimpleName(), message);

            return;
        }

        // Unlike system messages, service messages received while stopped are dropped rather than
        // deferred.
        delayServiceMessage();

        if (logger.isDebugEnabled()) logger.debug("Received service message: {}", message);

        /* Answer a probe sent by a client, or forward a returned probe to the optimization manager */
        if (message.getProbe() != null) {
            final MeasuringProbe probe = message.getProbe();

            // A probe that a client sends back ends processing here. It becomes a
            // ProbeClientResponseMessage, tagged with the last decided instance, for the
            // optimization manager.
            if (message.getReqType() == TOMMessageType.PROBE_RESPONE) {
                logger.debug("Replica {} received probe {} back from client {} in message {}, "
                        + "which will be forwarded to the optimization manager.", self, probe, message.getSender(), message);

                optimizationManager.handleMessage(getLastDecidedConsensusInstance(), new ProbeClientResponseMessage(probe.getSource(), probe.getOptimizationIteration(), probe));

                return;
            } else {
                logger.debug("Replica {} received probe {} from client {} in message {}, " +
                        "which will be responded direclty.", self, probe, probe.getSource(), message);

                // A fresh client probe is answered at once with an empty payload, echoing the
                // session, sequence and operation id. The request then continues through normal
                // ordered or unordered handling below.
                communication.send(probe.getSource(), new TOMMessage(self.getIdentifier(),
                        message.getSession(),
                        message.getSequence(),
                        message.getOperationId(),
                        new byte[0],
                        groupManager.getIndex(),
                        TOMMessageType.PROBE_RESPONE,
                        probe.receive()));
            }
        }

        if (isReadOnlyMessage(message)) {
            logger.debug("Replica {} received read-only message {} from client {} with sequence number {} " +
                    "for session {}, which will directly delivered to the service.", self, message, message.getSender(), message.getSequence(), message.getSession());

            // Read-only requests skip ordering and are delivered with the synchronizer's current
            // coordination epoch.
            deliveryManager.deliverUnordered(message, synchronizer.getCoordinationEpoch());
        } else {
            logger.debug("Replica {} received client message {} that needs to be ordered from {} with " +
                    "sequence number {} for session {}.", self, message, message.getSender(), message.getSequence(), message.getSession());

            // Consensus is woken only when batching is disabled (timeout -1) or when the pending
            // count reaches the maximum batch size. For example, with a maximum of 4, the fourth
            // pending request triggers a signal but the third does not.
            if (clientsManager.requestReceived(message, true)) {
                if (groupManager.getConfiguration().getCommunicationConfiguration().getBatchTimeout() == -1) {
                    //notifies the consensus runnable immediately to start a new consensus instance with a single request
                    executionManager.signalNewMessages();
                } else if (clientsManager.countPendingRequests() >=
                        groupManager.getConfiguration().getCommunicationConfiguration().getMaxBatchSize()) {
                    executionManager.signalNewMessages();
                }
            } else {
                logger.debug("Replica {} discarded message {} from client {} with sequence number {} " +
                                "for session {}, which will directly delivered to the service.",
                        self, message, message.getSender(), message.getSequence(), message.getSession());
            }
        }
    }

    /**
     * Only the two unordered request types count as read-only. Every other type goes through
     * ordering.
     */
    protected boolean isReadOnlyMessage(final TOMMessage message) {
        return message.getReqType() == TOMMessageType.UNORDERED_REQUEST ||
                message.getReqType() == TOMMessageType.UNORDERED_HASHED_REQUEST;
    }

    /**
     * The consensus queries below delegate to the execution manager, which owns instance
     * numbering.
     */
    @Override
    public int getCurrentlyExecutingConsensusInstance() {
        return executionManager.getCurrentlyExecutingConsensusInstance();
    }

    @Override
    public int getLastDecidedConsensusInstance() {
        return executionManager.getLastDecidedConsensusInstance();
    }

    @Override
    public Consensus getConsensus(final int consensusInstance) {
        return executionManager.getConsensus(consensusInstance);
    }

    @Override
    public boolean isConsensusExecutionRunning() {
        return executionManager.isRunning();
    }

    /**
     * Timeouts and synchronization requests go to the synchronizer, which drives leader change.
     */
    @Override
    public void forwardTimedOutMessage(final TOMMessage timedOutMessage) {
        synchronizer.forwardTimedOutMessage(timedOutMessage);
    }

    @Override
    public void requestSynchronization(final List<TOMMessage> timedOutMessages) {
        synchronizer.requestSynchronization(timedOutMessages);
    }

    @Override
    public void requestState(final int consensusInstance) {
        stateManager.requestState(consensusInstance);
    }

    /**
     * Calls the same state-manager operation as requestConsensusInstanceSynchronization.
     */
    @Override
    public void synchronizeReplicaState() {
        stateManager.synchronizeConsensusInstance();
    }

    @Override
    public void requestServiceState(final int consensusInstance) {
        stateManager.requestServiceState(consensusInstance);
    }

    /**
     * The clients manager is told about each new checkpoint.
     */
    @Override
    public void onCheckpointCreated(final Checkpoint checkpoint) {
        logger.error("Received checkpoint {}.", checkpoint);
        clientsManager.onCheckpointCreated(checkpoint);
    }

    @Override
    public void handleOptimizationMessages(final int consensusInstance, final List<OptimizationMessage> optimizationMessages) {
        // Optimization messages are ignored while stopped. Otherwise they are handled in list
        // order, all with the given consensus instance.
        if (!isRunning.get()) return;

        for (OptimizationMessage optimizationMessage : optimizationMessages) {
            optimizationManager.handleMessage(consensusInstance, optimizationMessage);
        }
    }

    @Override
    public void handleDecision(final FlexibleDecision decision, final boolean fromConsensus) {
        // Only decisions reached by consensus are recorded by the state manager. Decisions
        // replayed with fromConsensus false skip this step.
        if (fromConsensus) stateManager.onBatchDecided(decision.getConsensusInstance(), decision);
        
        // Requests are marked ordered before the decision is delivered, so the clients manager
        // knows they are taken before any new batch is proposed.
        clientsManager.requestsOrdered(decision.getDeserializedValue());
        executionManager.onConsensusDecision(decision.getConsensusId());
        // Consensus execution stays paused from here until onConsensusFinished, so optimization
        // handling and delivery for this decision finish before the next instance proceeds.
        stopConsensusExecution();

        // Ordered optimization messages are applied only for decisions that came from consensus,
        // keyed by the decision's consensus id.
        if (fromConsensus && decision.getProposal().containsOptimizationMessage()) {
            logger.debug("Decision {} contains {} ordered optimization messages that will now be handled!",
                    decision.getConsensusId(), decision.getProposal().getOptimizationMessages().size());

            handleOptimizationMessages(decision.getConsensusId(), decision.getProposal().getOptimizationMessages());
        }

        optimizationManager.onIteration(decision.getConsensusInstance());
        deliveryManager.handleDecision(decision, fromConsensus);
        executionManager.onConsensusFinished(decision.getConsensusId());

        resumeConsensusExecution();
    }

    @Override
    public void handleProposal(final int consensusInstance, final Proposal proposal, final boolean fromConsensus) {
        deliveryManager.handleProposal(consensusInstance, proposal, fromConsensus);
    }

    @Override
    public PrintDebugInfoOnShutdownThread getShutdownThread() {
        return new PrintDebugInfoOnShutdownThread(groupManager, this);
    }

    @Override
    public boolean initiateGroupSynchronization(final GroupSynchronization groupSynchronization) {
        // If a group synchronization is already ongoing, it returns true and keeps the existing
        // one without pausing execution again.
        if (isGroupSynchronizationOngoing()) return true;

        stopExecution();

        this.groupSynchronization = groupSynchronization;

        return true;
    }

    @Override
    public void finishGroupSynchronization(final GroupSynchronization groupSynchronization) {
        // Calling this without an ongoing group synchronization throws IllegalStateException.
        if (!isGroupSynchronizationOngoing()) throw new IllegalStateException("No group synchronization ongoing!");
        logger.info("Finishing group synchronization {}.", groupSynchronization);

        // The next instance is set before execution resumes, so the execution manager continues
        // from the synchronized point rather than its old counter.
        executionManager.setCurrentConsensus(groupSynchronization.getNextConsensusInstance());
        resumeExecution();

        // Only the coordinator of the current view tells the execution manager it leads.
        if (self.equals(groupManager.getCurrentView().getCoordinator())) {
            executionManager.signalIsLeader();
        }

        // The field is cleared before out-of-context messages are processed, so that processing
        // sees no ongoing group synchronization.
        this.groupSynchronization = null;
        processOutOfContext();
    }

    @Override
    public boolean isGroupSynchronizationOngoing() {
        return groupSynchronization != null;
    }

    protected void cancelStopMessages(final ReplicaState state) {
        // Cancels the stop message scheduled for the epoch before the installed view's epoch. For
        // example, an installed epoch of 3 cancels epoch 2, and epoch 0 cancels nothing.
        if (state.getView().getCoordinationEpoch() > 0) {
            synchronizer.cancelScheduledStopMessage(state.getView().getCoordinationEpoch() - 1);
        }
    }

    @Override
    public boolean initiateStateSynchronization(final StateTransfer<R, S> stateSynchronization) {
        // Like group synchronization, a second request while one is ongoing keeps the first and
        // still returns true.
        if (isStateSynchronizationOngoing()) return true;

        stopExecution();

        this.stateSynchronization = stateSynchronization;

        return true;
    }

    @Override
    public void finishStateSynchronization(final StateTransfer<R, S> stateSynchronization) {
        logger.info("Finishing state synchronization {}.", stateSynchronization);
        // Throws IllegalStateException when no state synchronization is ongoing. The info log
        // above is written even in that case.
        if (!isStateSynchronizationOngoing()) throw new IllegalStateException("No state synchronization ongoing!");

        final S state = stateSynchronization.getResult();

        // Stop messages from the previous epoch are cancelled before the state, and with it the
        // view, is installed.
        cancelStopMessages(state.getReplicaState());
        installState(stateSynchronization.isOnlyServiceState(), stateSynchronization.getReplicaState(), state);

        // The field is cleared before the hand-off, so the follow-up steps no longer see a state
        // synchronization in progress.
        this.stateSynchronization = null;

        // Exactly one follow-up runs: a paused group synchronization continues, a pending replica
        // transition finishes and resumes execution, or execution resumes directly.
        if (isGroupSynchronizationOngoing()) {
            synchronizer.resumePausedGroupSynchronization();
        } else if (isReplicaTransitionOngoing()) {
            finishReplicaTransition(replicaTransition);
        } else {
            resumeExecution();
        }
    }

    protected void installState(final boolean wasOnlyServiceState, final R replicaState, final S state) {
        logger.debug("Installing {} state {}.", wasOnlyServiceState ? "service" : "full", state);

        // The view comes from the transferred state's own replica state, while the optimization
        // state comes from the replicaState argument.
        installView(state.getReplicaState());
        installOptimizationState(replicaState);
        installServiceState(state);

        // A service-only transfer leaves the consensus log untouched. Only a full transfer
        // installs the certified decision.
        if (!wasOnlyServiceState) {
            installConsensus(state.getConsensusInstance(), state.getProof());
        }

        processOutOfContextMessages(wasOnlyServiceState, state.getConsensusInstance());

        logger.info("Installed state data for consensus {}.", state.getConsensusInstance());
    }

    protected void installConsensus(final int consensusInstance, final StateProof proof) {
        // Only DecisionProof instances are accepted. Any other proof type, including null, throws
        // IllegalArgumentException.
        if (!(proof instanceof DecisionProof))
            throw new IllegalArgumentException("Can only install certified decisions!");
        final DecisionProof decisionProof = (DecisionProof) proof;

        executionManager.installDecidedConsensus(decisionProof.getDecision());
    }

    protected void installView(final ReplicaState state) {
        logger.debug("Installing view {}.", state.getView());
        // After the view is established, the synchronizer's coordination epoch is set to the
        // view's epoch to keep the two consistent.
        groupManager.establish(state.getView());
        synchronizer.setCoordinationEpoch(state.getView().getCoordinationEpoch());
    }

    protected void installOptimizationState(final OptimizedReplicaState state) {
        logger.debug("Installing optimization state {}.", state.getOptimizationState());
        optimizationManager.installState(state.getOptimizationState());
    }

    protected void installServiceState(final S state) {
        // Once the service restores its state, the execution manager is set to that instance with
        // no current consensus. Delivery then clears its decisions for that instance.
        recoverable.recoverState(state, groupManager, optimizationManager, clientsManager);
        executionManager.setLastDecidedConsensus(state.getConsensusInstance());
        executionManager.setNoCurrentConsensus();
        deliveryManager.clearDecisions(state.getConsensusInstance());
    }

    @Override
    public boolean isStateSynchronizationOngoing() {
        return stateSynchronization != null;
    }

    protected void processOutOfContextMessages(final boolean wasOnlyServiceState, final int consensusInstance) {
        // Only for a full state while execution runs: stopped messages for instances up to the
        // transferred one are dropped and later ones are re-queued, e.g. with state at 10 a
        // message for 11 is kept and one for 10 is discarded. A paused execution is resumed by the
        // caller's follow-up once the state synchronization has ended.
        if (!wasOnlyServiceState && executionManager.isRunning()) {
            final Queue<ConsensusMessage> stoppedMsgs = executionManager.getStoppedMsgs();
            for (ConsensusMessage stopped: stoppedMsgs) {
                // Discard consensus messages out of context from consensus instance that were transferred.
                if (stopped.getNumber() > consensusInstance) {
                    executionManager.addOutOfContextMessage(stopped);
                }
            }
            // The stopped queue is cleared after later-instance messages are re-queued, so
            // messages for transferred instances are dropped rather than replayed.
            executionManager.clearStopped();
            executionManager.resume();
        }

        // Out-of-context messages are processed in every case, including service-only transfers
        // and paused execution.
        executionManager.processOutOfContext();
    }

    @Override
    public boolean initiateConsensusInstanceSynchronization(final ConsensusInstanceSynchronization consensusInstanceSynchronization) {
        // Unlike the other initiators, this one has no ongoing check: it replaces any earlier
        // synchronization and pauses execution each time.
        this.consensusInstanceSynchronization = consensusInstanceSynchronization;

        stopExecution();
        return true;
    }

    @Override
    public void finishConsensusInstanceSynchronization(final ConsensusInstanceSynchronization consensusInstanceSynchronization) {
        final int lastDecidedConsensus = consensusInstanceSynchronization.getResult();

        // When the agreed last decided instance equals the last stored one, no transfer is needed.
        // For example, agreed 20 and stored 20 resumes at once, while agreed 20 and stored 18
        // requests state for 20 and leaves execution paused until that transfer finishes.
        if (lastDecidedConsensus == stateManager.getLastStoredConsensusInstance()) {
            logger.info("Replica state is up to date");

            //The replica is synchronized, so no state transfer is needed.
            executionManager.setLastDecidedConsensus(lastDecidedConsensus);

            if (isReplicaTransitionOngoing()) {
                finishReplicaTransition(replicaTransition);
            } else {
                resumeExecution();
            }
        } else {
            logger.info("Requesting state from other replicas");
            // A state request is skipped while a transfer is already in progress, so the running
            // transfer's completion drives the resume.
            if (!isStateSynchronizationOngoing()) {
                requestState(lastDecidedConsensus);
            }
        }

        // The field is cleared in both branches, so leader-change messages are accepted again
        // afterwards.
        this.consensusInstanceSynchronization = null;
    }

    @Override
    public void requestConsensusInstanceSynchronization() {
        stateManager.synchronizeConsensusInstance();
    }

    @Override
    public boolean isConsensusInstanceSynchronizationOngoing() {
        return consensusInstanceSynchronization != null;
    }

    @Override
    public void requestReplicaTransition(final int optimizationIteration,
                                         final int consensusInstance,
                                         final ReplicaTransitionCallback callback) {
        // Wraps the iteration, instance and callback into a ReplicaTransition and starts it.
        initiateReplicaTransition(new ReplicaTransition(optimizationIteration, consensusInstance, callback));
    }

    @Override
    public boolean isReplicaTransitionOngoing() {
        return replicaTransition != null;
    }

    @Override
    public boolean initiateReplicaTransition(ReplicaTransition replicaTransition) {
        // A null transition returns false. Starting a transition pauses nothing and replaces any
        // pending one.
        if (replicaTransition == null) return false;
        this.replicaTransition = replicaTransition;
        return true;
    }

    @Override
    public void finishReplicaTransition(final ReplicaTransition replicaTransition) {
        // Only the transition currently ongoing, compared with equals, may be finished. A
        // different one throws IllegalStateException.
        if (!this.replicaTransition.equals(replicaTransition)) {
            throw new IllegalStateException
            (String.format("Finishing replica transition %s while transition %s is ongoing is not possible!", replicaTransition, this.replicaTransition));
        }

        // The transition is cleared before the callback runs, so the callback sees no transition
        // ongoing. The callback receives the last decided instance, and execution resumes
        // afterwards.
        this.replicaTransition = null;
        replicaTransition.getCallback().onReplicaTransitioned(executionManager.getLastDecidedConsensusInstance());

        resumeExecution();
        logger.info("Finished replica transition {}. Last decided: {}, Currently executing: {}",
                replicaTransition, executionManager.getLastDecidedConsensusInstance(), executionManager.getCurrentlyExecutingConsensusInstance());
    }
}
