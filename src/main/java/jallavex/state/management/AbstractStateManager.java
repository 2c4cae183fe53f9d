package jallavex.state.management;

import jallavex.CheckedJallaVexException;
import jallavex.common.EqualValueSynchronization;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.consensus.DecisionTransport;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.execution.ConsensusExecution;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.server.FlexRecoverable;
import jallavex.state.ServiceState;
import jallavex.state.StateData;
import jallavex.state.StateSynchronizationReceiver;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.decisionlog.DecisionLogData;
import jallavex.state.message.ConsensusIdRequest;
import jallavex.state.message.ConsensusIdResponse;
import jallavex.state.message.OutdatedStateMessage;
import jallavex.state.message.StateManagementMessage;
import jallavex.state.message.StateTransferDataMessage;
import jallavex.state.message.StateTransferRequest;
import jallavex.state.message.StateTransferResponse;
import jallavex.state.message.StateTransferTimeoutMessage;
import jallavex.state.replica.ReplicaState;
import jallavex.state.storage.StateStorage;
import jallavex.state.transfer.AbstractStateTransfer;
import jallavex.state.transfer.DataPartitioner;
import jallavex.synchronization.ConsensusInstanceSynchronizationReceiver;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives state recovery in two phases: first agree with the other replicas on a consensus
 * instance, then transfer the state up to it. Subclasses supply the concrete transfer, how a
 * response becomes a replica state, and what happens when a batch is decided.
 */
public abstract class AbstractStateManager<R extends ReplicaState, S extends ServiceState, T extends StateStorage<S>, F extends FlexRecoverable<R, S>>
		implements StateManager {

	/** Default number of milliseconds for timeouts **/
	private static final long DEFAULT_TIMEOUT = 40 * 1000;

	/** The logger for this class. */
	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final ReplicaGroupManager groupManager;
	protected final FlexibleServerCommunicationSystem communication;
	protected final StateSynchronizationReceiver<R, S> stateSynchronizationReceiver;
	protected final ConsensusExecution executionManager;

	/** The data partitioner for managing state data fragments. */
	protected final DataPartitioner dataPartitioner;
	/** The replicas recoverable service and consensus engine */
	protected final F recoverable;
	/** The interface for acccessing the log. */
	protected final T storage;
	/** The receiver for checkpoints. **/
	protected final CheckpointReceiver checkpointReceiver;

	/**
	 * Information for synchronizing the current consensus instance between
	 * protocol instances.
	 */
	protected ConsensusInstanceSynchronization instanceSynchronization;
	/**
	 * Notifies the recoverable instances that the synchronization of the
	 * current consensus instance was successful.
	 **/
	protected final ConsensusInstanceSynchronizationReceiver instanceSynchronizationReceiver;

	/** Active protocol instance for transferring state */
	protected AbstractStateTransfer<R, S> stateTransfer;

	/**
	 * The lock for handling different state transfer messages in external
	 * threads.
	 **/
	protected final ReentrantLock stateTransferLock = new ReentrantLock();

	/**
	 * Wait for an equality quorum of equal outdated state messages, before
	 * restarting a possibly outdated state transfer.
	 **/
	protected EqualValueSynchronization<Integer> outdatedStateSynchronization;
	/**
	 * This lock guards outdatedStateSynchronization separately from stateTransferLock.
	 */
	protected final ReentrantLock outdatedStateLock = new ReentrantLock();

	/** The timer to scheduled state transfer timeouts */
	protected Timer stateTimer;
	/** timeout for the last state request message */
	protected long timeout;

	protected boolean isSynchronizing() {
		return this.instanceSynchronization != null;
	}

	protected boolean isTransferring() {
		return this.stateTransfer != null;
	}


	/**
	 * Creates a default state manager
	 */
    public AbstractStateManager(ReplicaGroupManager groupManager, FlexibleServerCommunicationSystem communication,
                                StateSynchronizationReceiver<R, S> stateSynchronizationReceiver,
                                CheckpointReceiver checkpointReceiver,
                                ConsensusInstanceSynchronizationReceiver instanceSynchronizationReceiver,
                                ConsensusExecution consensusExecution,
                                T storage, F recoverable, DataPartitioner dataPartitioner) {
        this.groupManager = groupManager;
        this.self = groupManager.getNodeIdentifier();
        // The node id is appended directly to the class name, so each replica logs under its own
        // logger name, e.g. "...StateManager3".
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
        this.communication = communication;
        this.stateSynchronizationReceiver = stateSynchronizationReceiver;
        this.checkpointReceiver = checkpointReceiver;
        this.instanceSynchronizationReceiver = instanceSynchronizationReceiver;
        this.executionManager = consensusExecution;
        this.timeout = DEFAULT_TIMEOUT;
        this.storage = storage;
        this.recoverable = recoverable;
        this.dataPartitioner = dataPartitioner;
        logger.info("Creating {} on {}.", getClass().getSimpleName(), self);
    }

	/**
	 * Starts the state management protocol by synchronizing the current
	 * consensus instance.
	 */
	@Override
	public void start() {
		logger.info("Starting {} on {}.", getClass().getSimpleName(), self);
		// Start by trying to determine the current consensus instance
		synchronizeConsensusInstance();
	}

	@Override
	public boolean isRetrievingState() {
		// True during either phase, instance synchronization or state transfer.
		return isSynchronizing() || isTransferring();
	}

	@Override
	public int getLastStoredConsensusInstance() {
		return storage.getLastStoredConsensusInstance();
	}

	@Override
	public void handleMessage(StateManagementMessage message) {
		if (logger.isDebugEnabled())
			logger.debug("Handling {}", message);
		// Each message type is cast to its concrete class here. An unknown type throws
		// IllegalArgumentException.
		switch (message.getType()) {
		case ConsensusIdRequest:
			handleInstanceSynchronizationRequest((ConsensusIdRequest) message);
			break;
		case ConsensusIdResponse:
			handleInstanceSynchronizationResponse((ConsensusIdResponse) message);
			break;
		case StateTransferRequest:
			handleStateTransferRequest((StateTransferRequest) message);
			break;
		case StateTransferResponse:
            handleStateTransferResponse((StateTransferResponse) message);
			break;
		case StateTransferDataMessage:
			handleStateTransferDataMessage((StateTransferDataMessage) message);
			break;
		case OutdatedStateMessage:
			handleOutdatedStateMessage((OutdatedStateMessage) message);
			break;
		case StateTransferTimeoutMessage:
			handleStateTransferTimeoutMessage((StateTransferTimeoutMessage) message);
			break;
		default:
			throw new IllegalArgumentException(
					String.format("Can't handle messages of type %s", message.getType().toString()));
		}
	}

	// ============================================================================================
	// SYNCHRONIZE CONSENSUS INSTANCE
	// ============================================================================================

	/**
	 * Synchronize the consensus instance in which the replica is to other
	 * replicas. This step is used to determine the consensus instance from
	 * which the state must be obtained so that log state is same on all
	 * replicas of this recoverable instance.
	 */
	@Override
	public void synchronizeConsensusInstance() {
		logger.debug("Trying to determine current consensus instance.");

		// If the synchronization is already running, do not start it again!
		if (isSynchronizing()) {
			logger.info("There is already a consensus synchronization instance active!");
			return;
		}
        // With a single node there is nobody to ask. The own last decided instance is the result,
        // and the receiver gets both initiate and finish within this call. The field is reset so
        // that isSynchronizing() is false afterwards.
        if (groupManager.getCurrentView().getNodeCount() == 1) {
            logger.info("Replica state is up to date");
            instanceSynchronization = new ConsensusInstanceSynchronization(self, executionManager.getLastDecidedConsensusInstance());
            instanceSynchronizationReceiver.initiateConsensusInstanceSynchronization(instanceSynchronization);
            instanceSynchronizationReceiver.finishConsensusInstanceSynchronization(instanceSynchronization);
            instanceSynchronization = null;
            return;
        }

        // Create a fresh ConsensusInstanceSynchronization instance
        instanceSynchronization = new ConsensusInstanceSynchronization(self, this, groupManager.getResponseQuorum());
        instanceSynchronizationReceiver.initiateConsensusInstanceSynchronization(instanceSynchronization);
        // The synchronization runs on its own thread named after its class and the node id, e.g.
        // "ConsensusInstanceSynchronization#3". Responses are fed in through
        // handleInstanceSynchronizationResponse.
        new Thread(instanceSynchronization, String.format("%s#%d", instanceSynchronization.getClass().getSimpleName(), self.getIdentifier())).start();
	}

    @Override
	public void sendInstanceSynchronizationRequest(int synchronizationInstance) {
		// Send a ConsensusInstanceRequest to other replicas
		ConsensusIdRequest request = new ConsensusIdRequest(self, synchronizationInstance);

		communication.send(groupManager.getReceiverList(request), request);
		logger.debug("Sent {} to replicas {}.", request, groupManager.getReceiverList(request));
	}

	/**
	 * The reply echoes the request's round number so the requester can match it to its active
	 * round.
	 */
	public void handleInstanceSynchronizationRequest(ConsensusIdRequest request) {
		logger.debug("Received {} from {}.", request, request.getNode());

		// Got ConsensusInstanceRequest, reply with the current consensus
		// instance of this replica
        int lastDecidedConsensusInstance = executionManager.getLastDecidedConsensusInstance();

		ConsensusIdResponse response = new ConsensusIdResponse(self, request.getSynchronizationInstance(),
				lastDecidedConsensusInstance);
		communication.send(request.getNode(), response);
		logger.debug("Sent ConsensusInstanceReply#{} to {} with consensus instance {}.",
				request.getSynchronizationInstance(), request.getSender(), lastDecidedConsensusInstance);
	}

	public void handleInstanceSynchronizationResponse(ConsensusIdResponse response) {
		if (!isSynchronizing()) {
			logger.warn(
					"Ignoring ConsensusIdRequest#{} from {} with consensus instance {}! There is no consensus synchronization active!",
					response.getSynchronizationInstance(), response.getSender(), response.getConsensusInstance());
			return;
		}

        // While a state transfer is running, instance responses are not counted.
        if (isTransferring()) {
            logger.warn(
                    "Ignoring ConsensusIdRequest#{} from {} with consensus instance {}! There is an active state tranfer!",
                    response.getSynchronizationInstance(), response.getSender(), response.getConsensusInstance(),
                    instanceSynchronization.getActiveSynchronizationInstance());
            return;
        }

		// Do not handle responses for wrong instances
		if (instanceSynchronization.getActiveSynchronizationInstance() != response.getSynchronizationInstance()) {
			logger.warn(
					"Ignoring ConsensusIdRequest#{} from {} with consensus instance {}! Synchronization instance #{} is currently active!",
					response.getSynchronizationInstance(), response.getSender(), response.getConsensusInstance(),
					instanceSynchronization.getActiveSynchronizationInstance());
			return;
		}

		logger.debug("Handling ConsensusIdResponse#{} from {} with consensus instance {}!",
				response.getSynchronizationInstance(), response.getSender(), response.getConsensusInstance());

		instanceSynchronization.addConsensusInstance(response.getSynchronizationInstance(), response.getNode(),
                response.getConsensusInstance());
		// The quorum is checked per synchronization round. Until the response quorum is reached,
		// the round stays open.
		if (!instanceSynchronization.isQuorumReached(response.getSynchronizationInstance())) {
			logger.debug("There is no quorum for synchronization instance {} reached yet.",
					response.getSynchronizationInstance());
			return;
		}

		instanceSynchronization.finish(response.getSynchronizationInstance());
		logger.info("There is a quorum for consensus instance {}.", instanceSynchronization.getResult());

		// The receiver is notified before the field is cleared, so isSynchronizing() is still true
		// during the callback.
		instanceSynchronizationReceiver.finishConsensusInstanceSynchronization(instanceSynchronization);
		instanceSynchronization = null;
	}

	@Override
	public void requestState(int consensusInstance) {
		initiateStateTransfer(consensusInstance, false);
	}

	@Override
	public void requestServiceState(int consensusInstance) {
		initiateStateTransfer(consensusInstance,  true);
	}

	// ============================================================================================
	// ============================================================================================
	// STATE TRANSFER
	// ============================================================================================
	// ============================================================================================

	/**
	 * Starts the state transfer protocol for checkpointing state and state
	 * synchronization.
	 *
	 * This mechanism sends a {@link StateTransferRequest} for the given
	 * consensus instance to the receivers of the replica group and starts a
	 * timeout for the transfer.
	 *
	 * @param requestedConsensusInstance
	 *            the consensus instance for which the current state is requested.
	 * @param onlyServiceState
	 *            this flag indicates whether only the {@link ServiceState} should be requested
	 */
	public void initiateStateTransfer(int requestedConsensusInstance, boolean onlyServiceState) {
		logger.debug("Request state for consensus instance {}.{}", requestedConsensusInstance, onlyServiceState ? " Requesting only the service state." : "");

		// The lock is reentrant, so a thread that already holds it can enter here again without
		// blocking.
		this.stateTransferLock.lock();

		// Create a new state transfer instance;
		this.stateTransfer = createStateTransfer(requestedConsensusInstance, onlyServiceState,
                groupManager.getFaultTolerance().getMajorityQuorum(), groupManager.getFaultTolerance().getEqualityQuorum());

		// prepare state transfer
		this.setTimeout(this.timeout); // Start timeout
		this.stateSynchronizationReceiver.initiateStateSynchronization(this.stateTransfer);
		logger.info("Initiated state transfer for consensus {}.", requestedConsensusInstance);

		logger.info("Sending state information request for state up to consensus #{} to replicas {}.",
                this.stateTransfer.getConsensusInstance(), groupManager.getCurrentViewOtherAcceptors());
        StateTransferRequest request = new StateTransferRequest(self,
				this.stateTransfer.getConsensusInstance(), this.stateTransfer.getSeeding());
		communication.send(groupManager.getReceiverList(request), request);
		this.stateTransferLock.unlock();
	}

	/**
	 * Factory method for creating state transfers
	 *
	 * @param consensusInstance The consensus instance up to which the state gets transferred
	 * @param onlyServiceState Whether only the service state gets transferred
	 * @param majorityQuorum The majority quorum for protecting the replica state
	 * @param equalityQuorum The equality quorum for protecting the state proof
	 * @return The state transfer instance
	 */
	protected abstract AbstractStateTransfer<R, S> createStateTransfer(int consensusInstance, boolean onlyServiceState,
                                                                       int majorityQuorum, int equalityQuorum);

	/**
	 * Check whether state transfer is enabled and accepts incoming messages.
	 *
	 * @return True if protocol is enabled
	 */
	public boolean isStateTransferProtocolEnabled() {
		// When the state transfer is disabled in the configuration, every transfer handler drops
		// its message.
		if (!groupManager.getConfiguration().getStateConfiguration().isStateTransferEnabled()) {
			logger.error("Can't handle state management request! The state transfer protocol is disabled.");
			return false;
		}
		return true;
	}

	/**
	 * Emit the local state for the requested consensus instance.
	 *
	 * @param request
	 *            The {@link StateTransferRequest} sent by replica.
	 */
	public void handleStateTransferRequest(StateTransferRequest request) {
		logger.debug("Received StateTransferRequest from {} for consensus instance #{}.", request.getNode(),
				request.getConsensusInstance());
		if (!isStateTransferProtocolEnabled()) {
			logger.warn("Received {}, but state transfer module is disabled! Ignoring message.", request);
			return;
		}

		// Test whether replica still has the state for consensus instance
		if (request.getConsensusInstance() < this.storage.getBaseConsensusInstance()) {
			OutdatedStateMessage message = new OutdatedStateMessage(self, request.getConsensusInstance(),
					this.storage.getBaseConsensusInstance());
			 logger.warn(
					 "Received {}, but state for requested consensus instance is no longer present! Sending back {}.",
					 request, message);
			 communication.send(request.getNode(), message);
		        return;
		}

		// A replica that is behind has not stored the requested instance yet; the others answer.
		if (request.getConsensusInstance() > this.storage.getLastStoredConsensusInstance()) {
			logger.warn("Received {}, but has stored consensus instances only up to {}! Ignoring message.", request,
					this.storage.getLastStoredConsensusInstance());
			return;
		}

		// Include the state data only if the seeding selects this replica to send it
		boolean withoutData = !request.getSeeding().sendWithData(self);
		S state = this.storage.getState(request.getConsensusInstance(), withoutData);

		StateTransferResponse response = new StateTransferResponse(self,
				state.getConsensusInstance(), state.getReplicaState(), state.getProof());
		communication.send(request.getNode(), response);
		logger.debug("Sent StateTransferResponse to {} with consensus instance {}.", request.getSender(),
				response.getConsensusInstance());

		// Send state partitioning
		for (StateTransferDataMessage dataMessage : this.dataPartitioner.partition(state.getData(), state.getConsensusInstance())) {
			// This sits inside the loop, so at debug level the whole state is logged once per
			// partition message.
			if (logger.isDebugEnabled())
				debugStateData(state.getData(), true);
			this.communication.send(request.getNode(), dataMessage);
			logger.debug("Sent StateDataMessage {}/{} to {} with consensus instance {}.", dataMessage.getSequence(),
					dataMessage.getTotal(), request.getSender(), response.getConsensusInstance());
		}
	}

	/**
	 * Handle the (intra-) state replies from the replicas.
	 *
	 * This method adds the replicas response to the active state transfer and
	 * finishes the state transfer if it is complete.
	 *
	 * @param response
	 *            The replica state information
	 */
	public void handleStateTransferResponse(StateTransferResponse response) {
		logger.debug("Received StateTransferResponse from {} for consensus instance #{}.",
				response.getNode(), response.getConsensusInstance());
		if (!isStateTransferProtocolEnabled()) {
			return;
		}

		this.stateTransferLock.lock();

		// Only handle incoming messages when there is an active state transfer
		if (!isTransferring()) {
			logger.warn(
					"Ignoring StateTransferResponse from {} for consensus instance {}! There is no active state tranfer!",
					response.getSender(), response.getConsensusInstance());
			this.stateTransferLock.unlock();
			return;
		}
		// Only handle incoming messages for the active state transfer instance
		if (this.stateTransfer.getConsensusInstance() != response.getConsensusInstance()) {
			logger.warn(
					"Ignoring StateTransferResponse from {} for consensus instance {}! Active state tranfer asks for consensus instance {}!",
					response.getSender(), response.getConsensusInstance(), this.stateTransfer.getConsensusInstance());
			this.stateTransferLock.unlock();
			return;
		}

		// Test if the replica added the state and it's proof
		if (this.stateTransfer.addReplicaState(response.getNode(), getReplicaStateFromResponse(response)))
			finishStateTransfer();
		else if (this.stateTransfer.addStateProof(response.getNode(), response.getStateProof()))
			finishStateTransfer();

		this.stateTransferLock.unlock();
	}

	/**
	 * Convert the state transfer response to the replica state object
	 *
	 * @param response The state transfer response
	 * @return The replica state
	 */
	protected abstract R getReplicaStateFromResponse(StateTransferResponse response);

	public void handleStateTransferDataMessage(StateTransferDataMessage message) {
		logger.debug("Received StateDataMessage {}/{} from {} for consensus instance #{}.", message.getSequence(),
				message.getTotal(), message.getNode(), message.getConsensusInstance());
		if (!isStateTransferProtocolEnabled()) {
			return;
		}

		this.stateTransferLock.lock();

		// Only handle incoming messages when there is an active state transfer
		if (!isTransferring()) {
			logger.warn(
					"Ignoring StateTransferDataMessage from {} for consensus instance {}! There is no active state tranfer!",
					message.getSender(), message.getConsensusInstance());
			this.stateTransferLock.unlock();
			return;
		}
		// Only handle incoming messages for the active state transfer instance
		if (this.stateTransfer.getConsensusInstance() != message.getConsensusInstance()) {
			logger.warn(
					"Ignoring StateTransferDataMessage from {} for consensus instance {}! Active state tranfer asks for consensus instance {}!",
					message.getSender(), message.getConsensusInstance(), this.stateTransfer.getConsensusInstance());
			this.stateTransferLock.unlock();
			return;
		}

		// Assemble state and test it for completeness ...
		StateData data = this.dataPartitioner.assemble(message);
		// assemble returns null while parts of the state are still missing. Only a fully assembled
		// state is added to the transfer.
		if (data != null) {
			if (logger.isDebugEnabled())
				debugStateData(data, false);

			// Test whether the state transfer is finished
			if (this.stateTransfer.addStateData(message.getNode(), data))
				finishStateTransfer();
		}

		this.stateTransferLock.unlock();
	}


	public void debugStateData(StateData data, boolean onSend) {
		if (data instanceof DecisionLogData) {
			DecisionLogData decisionLogData = (DecisionLogData) data;
			logger.debug("{} {}.", onSend ? "Sending " : "Receiving ", decisionLogData);
			for (DecisionTransport decisionTransport : decisionLogData.getDecisionTransport()) {
				FlexibleDecision decision = null;
				try {
					decision = decisionTransport.getDecision(groupManager);
				} catch (CheckedJallaVexException e) {
					e.printStackTrace();
					continue;
				}

				for (TOMMessage message : decision.getDeserializedValue())
					logger.debug("{} {}.", onSend ? "Sent " : "Received ", message);
			}
		}
	}

	/**
	 * Finishes the state transfer on this replica.
	 *
	 * This method stores the received state and notifies the state
	 * synchronization receiver.
	 */
	public void finishStateTransfer() {
		// The timer is cancelled first so that a timeout cannot fire afterwards and restart a
		// transfer that has already completed.
		this.stateTimer.cancel();

		// Store the transferred state
		this.storage.setState(this.stateTransfer.getResult());

		// stateTransfer is cleared only after this call, so isTransferring() and
		// isRetrievingState() still return true while the receiver runs.
		this.stateSynchronizationReceiver.finishStateSynchronization(stateTransfer);

		// Discard the active state transfer;
		this.stateTransfer = null;

		logger.info("Finished state transfer on {}.", this.self.toString());
	}

	// ============================================================================================
	// TIMEOUT HANDLING
	// ============================================================================================

	/**
	 * Sets a timeout for state transfer for each request sent.
	 */
	public void setTimeout(long duration) {
		// Each call creates a new Timer with its own thread. Callers cancel the previous timer in
		// finishStateTransfer, on timeout and on an outdated restart.
		this.stateTimer = new Timer("StateTransferTimeout");
		this.stateTimer.schedule(new TimeoutTask(this.self, this.communication,
				this.stateTransfer.getConsensusInstance(), duration), duration);
	}

	/**
	 * Timeout task to handle failures when transferring state
	 *
	 */
	class TimeoutTask extends TimerTask {
		private final NodeIdentifier self;
		private final FlexibleServerCommunicationSystem communication;
		private final int consensusInstance;
		private final long duration;

		public TimeoutTask(NodeIdentifier self, FlexibleServerCommunicationSystem communication, int consensusInstance,
				long duration) {
			this.self = self;
			this.communication = communication;
			this.consensusInstance = consensusInstance;
			this.duration = duration;
		}

		@Override
		public void run() {
			// This runs once the delay has elapsed. Instead of acting on the timer thread, it
			// sends a timeout message to this node, so the restart goes through the normal message
			// handling.
			logger.info("Setting timeout of {} ms for state transfer up to consensus #{}.", duration,
					consensusInstance);
			communication.send(self, new StateTransferTimeoutMessage(self, consensusInstance, duration));
		}
	}

	public void handleStateTransferTimeoutMessage(StateTransferTimeoutMessage request) {
		logger.info(
				"Timeout of {} ms for state transfer with consensus instance {} reached. Restarting state transfer.",
				request.getDuration(), request.getConsensusInstance());

		if (!isStateTransferProtocolEnabled())
			return;

		this.stateTransferLock.lock();
		if (!isTransferring() || this.stateTransfer.getConsensusInstance() != request.getConsensusInstance()) {
			this.stateTransferLock.unlock();
			return;
		}

		// Time out the current state transfer
		this.stateTransfer.timeOut();
		this.stateTimer.cancel();
		this.stateTimer = null;

		// Double the timeout for the restarted state transfer
		this.timeout *= 2;

		// Try to restart the state transfer
		initiateStateTransfer(this.stateTransfer.getConsensusInstance(), this.stateTransfer.isOnlyServiceState());
		this.stateTransferLock.unlock();
	}

	public void handleOutdatedStateMessage(OutdatedStateMessage message) {
		logger.debug("Received {}", message);
		// Outdated notices matter only while this replica is retrieving state. Otherwise they are
		// dropped.
		if (!isStateTransferProtocolEnabled() || !isRetrievingState())
			return;

		this.outdatedStateLock.lock();
		this.stateTransferLock.lock();
		try {
			// The equality quorum is built lazily on the first notice and kept until a restart
			// consumes it.
			if (outdatedStateSynchronization == null)
				outdatedStateSynchronization = new EqualValueSynchronization<>(
						groupManager.getFaultTolerance().getEqualityQuorum(), true);

			outdatedStateSynchronization.addValue(message.getNode(), message.getBaseConsensusInstance());
			if (outdatedStateSynchronization.isQuorumReached()) {
				int updatedConsensusInstance = outdatedStateSynchronization.getResult();
				// A restart happens only if the agreed base is newer than the requested instance:
				// requested 40, agreed 100, restart at 100. Otherwise the collected values are
				// kept.
				if (isTransferring() && updatedConsensusInstance > this.stateTransfer.getConsensusInstance()) {
					boolean onlyServiceState = this.stateTransfer.isOnlyServiceState();
					// The collection is cleared so the next round of outdated notices starts
					// empty.
					outdatedStateSynchronization = null;

					// Reset all state transfer data
					this.stateTimer.cancel();

					// Start new state transfer on updated consensus instance
					initiateStateTransfer(updatedConsensusInstance, onlyServiceState);
				}
			}
		} finally {
			this.stateTransferLock.unlock();
			this.outdatedStateLock.unlock();
		}
	}

	/**
	 * These hooks do nothing here. Only onBatchDecided must be supplied by a subclass.
	 */
	@Override
	public void onBatchExecuted(int consensusInstance, byte[][] requests, MessageContext[] consensusContexts,
			byte[][] replies) {
		// Do Nothing
	}

	@Override
	public void onBatchProposed(int consensusInstance, byte[] proposal, byte[] proposalDigest,
			TOMMessage[] clientRequests) {
		// Do Nothing
	}

	@Override
	public void onBatchDelivered(int consensusInstance, byte[][] commands, MessageContext[] contexts) {
		// Do Nothing
	}

	@Override
	public abstract void onBatchDecided(int consensusInstance, FlexibleDecision decision);

	@Override
	public void close() throws IOException {
		logger.info("Closing {} on {}.", getClass().getSimpleName(), self);
		// Stopping the synchronization and clearing the field lets isRetrievingState() report
		// false after closing.
		if (this.instanceSynchronization != null) {
			this.instanceSynchronization.stop();
			this.instanceSynchronization = null;
		}
	}
}
