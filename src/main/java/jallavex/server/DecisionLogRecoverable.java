/*
 * Restores a replica from a transferred decision log. It first installs the checkpoint snapshot,
 * then updates client request bookkeeping, and then replays each logged decision: its internal and
 * optimization messages first, then its service requests, in log order. createStateManager wires a
 * DecisionLogStateManager and DecisionLogStorage around this object and stores the manager in the
 * inherited field that batch delivery uses. Taking and releasing snapshots is left to concrete
 * subclasses.
 */
package jallavex.server;

import jallavex.clientsmanagement.ClientsManager;
import jallavex.clientsmanagement.FlexibleClientsManager;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.execution.ConsensusExecution;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.state.OptimizationStateProvider;
import jallavex.service.InternalMessageHandler;
import jallavex.state.StateSynchronizationReceiver;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.decisionlog.DecisionLogSnapshotter;
import jallavex.state.decisionlog.DecisionLogState;
import jallavex.state.decisionlog.DecisionLogStateManager;
import jallavex.state.decisionlog.DecisionLogStorage;
import jallavex.state.replica.OptimizedReplicaState;
import jallavex.synchronization.ConsensusInstanceSynchronizationReceiver;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import java.util.concurrent.locks.ReentrantLock;

public abstract class DecisionLogRecoverable extends BaseFlexRecoverable<OptimizedReplicaState, DecisionLogState> implements DecisionLogSnapshotter {

    /**
     * Held for the whole of recoverState, so concurrent recoveries cannot interleave; normal batch
     * execution does not take this lock.
     */
    private ReentrantLock stateLock = new ReentrantLock();

    /**
     * {@inheritDoc}
     */
    @Override
    public DecisionLogStateManager createStateManager(ReplicaGroupManager groupManager, FlexibleServerCommunicationSystem communication, OptimizationStateProvider optimizationStateProvider, StateSynchronizationReceiver<OptimizedReplicaState, DecisionLogState> stateSynchronizationReceiver, CheckpointReceiver checkpointReceiver, ConsensusInstanceSynchronizationReceiver instanceSynchronizationReceiver, ConsensusExecution consensusExecution) {
        // This object is passed both to the storage and to the manager, so both can reach its
        // snapshot methods.
        DecisionLogStateManager stateManager = new DecisionLogStateManager(groupManager, communication, stateSynchronizationReceiver, checkpointReceiver, instanceSynchronizationReceiver, consensusExecution, new DecisionLogStorage(groupManager, checkpointReceiver, optimizationStateProvider, this), this);
        // Without this assignment onBatchDelivered would dereference null, so this method must run
        // before any batch is delivered.
        this.stateManager = stateManager;
        return stateManager;
    }

    public DecisionLogRecoverable(NodeIdentifier self) {
        super(self);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recoverState(DecisionLogState logState, ReplicaGroupManager groupManager, InternalMessageHandler internalMessageHandler, ClientsManager clientsManager) {
        logger.error("Installing state for consensus {}. There are {} decisions and a checkpoint at consensus instance {}.", logState.getConsensusInstance(), logState.getData().getDecisionTransport().length, logState.getData().getCheckpoint().getConsensusInstance());
        stateLock.lock();
        try {
            logger.debug("Recover last checkpoint from checkpoint info and snapshot.");
            // The snapshot is installed before any replay, so decisions apply on top of the
            // checkpoint's state.
            installSnapshot(logState.getData().getCheckpoint().getData().getData());
            // Only a FlexibleClientsManager receives the checkpoint's decided requests; any other
            // manager gets only a warning and learns only of the requests replayed below.
            if(clientsManager instanceof FlexibleClientsManager) {
                ((FlexibleClientsManager)clientsManager).requestsOrdered(logState.getData().getCheckpoint().getInfo().getDecidedRequests());
            } else {
                logger.warn("Cannot update client data with legacy client manager!");
            }
            logger.debug("Executing requests from the received decision log.");
            // Entry 0 of the log belongs to the instance after the checkpoint. Example: checkpoint
            // 99 means entry 3 is reported as instance 103. The value is used only in the
            // null-entry warning.
            int pos = logState.getData().getCheckpoint().getConsensusInstance() + 1;
            // If the log data is not held in materialized form, it is rebuilt from the group
            // manager before the decision log is read.
            if(!logState.getData().hasData()) {
                logState.getData().reconstruct(groupManager);
            }
            int executedRequests = 0;
            for (int i = 0; i < logState.getData().getDecisionLog().length; i++) {
                // A null entry is skipped entirely, so its requests are neither recorded as
                // ordered nor executed.
                if(logState.getData().getDecisionLog()[i] == null) {
                    logger.warn("Decision log entry {} for consensus intance {} is null!", i, pos+i);
                    continue;
                }
                FlexibleDecision currentDecision = logState.getData().getDecisionLog()[i];
                // A null handler skips internal and optimization messages, but the decision's
                // service requests are still executed.
                if (internalMessageHandler != null) {
                    internalMessageHandler.handleInternalMessages(currentDecision.getConsensusInstance(), currentDecision.getProposal().getInternalMessages());
                    internalMessageHandler.handleOptimizationMessages(currentDecision.getConsensusInstance(), currentDecision.getProposal().getOptimizationMessages());
                }
                // The commands and contexts follow the proposal's service-message order; each
                // context also carries the decision's nonces, seed, epoch, coordinator, instance,
                // proof and first request.
                byte[][] commands = new byte[currentDecision.getProposal().getServiceMessages().size()][];
                MessageContext[] messageContexts = new MessageContext[currentDecision.getProposal().getServiceMessages().size()];
                for (int j = 0; j < currentDecision.getProposal().getServiceMessages().size(); j++) {
                    TOMMessage message = currentDecision.getProposal().getServiceMessages().get(j);
                    commands[j] = message.getContent();
                    messageContexts[j] = new MessageContext(message.getSender(), message.getViewID(), message.getReqType(), message.getSession(), message.getSequence(), message.getOperationId(), message.getReplyServer(), message.serializedMessageSignature, message.timestamp, currentDecision.getProposal().getNumberOfNonces(), currentDecision.getProposal().getSeed(), currentDecision.getInfo().getCoordinationEpoch(), currentDecision.getInfo().getView().getCoordinator().getIdentifier(), currentDecision.getConsensusInstance(), currentDecision.getProof(), currentDecision.getProposal().getFirstRequest(), false);
                }
                // The count uses the deserialized value, which may hold a different number of
                // entries than the service-message list.
                executedRequests += currentDecision.getDeserializedValue().length;
                // Requests are marked as ordered in the clients manager before the service
                // executes them.
                clientsManager.requestsOrdered(currentDecision.getDeserializedValue(), true);
                logger.debug("Executing Decision log entry {} for consensus intance {} with {} requests!", i, currentDecision.getConsensusId(), commands.length);
                // This calls the service hook directly and bypasses executeBatch, so there is no
                // slicing, no stateManager update, and the replies are discarded.
                this.serviceExecuteBatch(currentDecision.getConsensusId(), commands, messageContexts);
            }
            logger.info("Executed {} requests during state transfer!", executedRequests);
        } finally {
            // Releasing in finally keeps the lock free even when installation or replay throws.
            stateLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void installSnapshot(byte[] snapshot);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract byte[] createSnapshot();

}
