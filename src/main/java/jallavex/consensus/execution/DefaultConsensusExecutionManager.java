package jallavex.consensus.execution;

import jallavex.UncheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.clientsmanagement.ClientRequestQueue;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.consensus.Consensus;
import jallavex.consensus.ConsensusEpoch;
import jallavex.consensus.ConsensusExecutionListener;
import jallavex.consensus.ConsensusMessagingListener;
import jallavex.consensus.DecisionHandler;
import jallavex.consensus.Epoch;
import jallavex.consensus.FlexibleConsensus;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.consensus.roles.Acceptor;
import jallavex.consensus.roles.FlexibleAcceptor;
import jallavex.consensus.roles.Proposer;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationManager;
import jallavex.state.StateSynchronizationTrigger;
import jallavex.synchronization.GroupSynchronizationTrigger;
import jallavex.tom.core.TomLayer;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.CertifiedDecision;
import jallavex.tom.util.BatchReader;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConsensusExecutionManager implements ConsensusExecutionManager{
	
	protected final Logger logger;
	
	protected ReplicaGroupManager groupManager;

	protected final NodeIdentifier self;

	protected final FlexibleAcceptor acceptor;
	protected final FlexibleProposer proposer;
	
	/**
	 * Trigger for state synchronization.
	 */
	protected final StateSynchronizationTrigger stateSynchronizationTrigger;
	
	/**
	 * Trigger for group reconfiguration and synchronization.
	 */
	protected final GroupSynchronizationTrigger groupSynchronizationTrigger;
	
	protected final DecisionHandler decisionHandler;
	protected final Digester digester;

	/**
	 * Current and last consensus instance.
	 */
	protected final AtomicInteger currentConsensusInstance, lastDecidedConsensusInstance;

	/**
	 * Map with all consensus instances.
	 * Access is controlled via {@link #consensusesLock consensusesLock }.
	 */
	protected Map<Integer,FlexibleConsensus> consensuses = new TreeMap<>();

	/**
	 * Lock to access {@link #consensuses consensuses }.
	 */
	protected ReentrantLock consensusesLock = new ReentrantLock();
	
	/**
	 * Messages received from other replicas that do not match the current consensus instance or that
	 * belong to other consensus than the currently executed.
	 * Access is controlled via {@link #outOfContextLock outOfContextLock }.
	 */
	protected Map<Integer, List<ConsensusMessage>> outOfContext = new HashMap<>();
	
	/**
	 * Buffered proposes keyed by instance, at most one per instance. Access is controlled via
	 * outOfContextLock.
	 */
	protected Map<Integer, ConsensusMessage> outOfContextProposes = new HashMap<>();

	/**
	 * Lock to access {@link #outOfContext outOfContext },
	 * and {@link #outOfContextProposes outOfContextProposes }.
	 */
	protected ReentrantLock outOfContextLock = new ReentrantLock();

	/**
	 * True if execution on this consensus execution manager is enabled.
	 * If this is set to true, arriving messages will be processed.
	 * Else, they will be added to {@link #stoppedMsgs stoppedMsgs}.
	 */
	protected final AtomicBoolean isEnabled;
	
	/**
	 * A list which stores messages whose processing was postponed.
	 */
	protected Queue<ConsensusMessage> stoppedMsgs = new LinkedList<>();
	
	/**
	 * The epoch at which the consensus execution was stopped.
	 */
	protected Epoch stoppedEpoch = null;
	/**
 	 * Lock to access {@link #stoppedMsgs stoppedMsgs}.
	 */
	protected ReentrantLock stoppedMsgsLock = new ReentrantLock();

	/**
	 * High mark for consensus instance. See {@link #checkLimits(ConsensusMessage) checklimits}.
	 */
	protected int paxosHighMark;
	
	/**
	 * Revival high mark for consensus instance. See {@link #checkLimits(ConsensusMessage) checklimits}.
	 */
	protected int revivalHighMark;
	
	/**
	 * High mark for timed-out consensus instances. See {@link #checkLimits(ConsensusMessage) checklimits}.
	 */
	protected int timeoutHighMark;
	
	
	/**
	 * Start point of the next sweep in removeConsensus; lower instances were already removed.
	 */
	protected int lastRemovedConsensusInstance = 0;
	
	protected Timer batchTimer = null;

	/**
	 * Creates a new consensus execution manager.
	 * 
	 * @param groupManager The group manager for this replica of the group.
	 * @param communication Point-to-point message sender.
	 * @param clientRequestQueue Queue of client requests.
	 * @param decisionHandler Handler for consensus decisions.
	 * @param stateSynchronizationTrigger  Trigger for state synchronization.
	 * @param groupSynchronizationTrigger Trigger for group synchronization.
	 * @param optimizationManager Optimization manager, which provides extension points.
	 */
	public DefaultConsensusExecutionManager(
			ReplicaGroupManager groupManager, 
			FlexibleServerCommunicationSystem communication, 
			ClientRequestQueue clientRequestQueue, 
			DecisionHandler decisionHandler, 
			StateSynchronizationTrigger stateSynchronizationTrigger,
			GroupSynchronizationTrigger groupSynchronizationTrigger,
			OptimizationManager optimizationManager
			) {
		// set basics
		this.groupManager = groupManager;
		this.self = groupManager.getNodeIdentifier();
		// The identifier is part of the logger name, so replicas running in one JVM log under
		// separate names.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.decisionHandler = decisionHandler;
		this.stateSynchronizationTrigger = stateSynchronizationTrigger;
		this.groupSynchronizationTrigger = groupSynchronizationTrigger;
		
		// initialize digester used to compute hashes
		try {
			// The hash algorithm comes from the configuration. A missing algorithm is rethrown
			// unchecked, and isDecidable cannot work without the digester.
			this.digester = new Digester(
					groupManager.getConfiguration().getHashAlgorithm(), 
					groupManager.getConfiguration().getHashAlgorithmProvider()
					);
		} catch (NoSuchAlgorithmException cause) {
			throw new UncheckedJallaVexException("Could not initialize execution manager!", cause);
		}
		
		// initialize acceptor and its listeners
		this.acceptor = new FlexibleAcceptor(
				groupManager, 
				this, 
				communication, 
				groupSynchronizationTrigger
				);
		// The optimization manager receives both execution and messaging events from the acceptor.
		this.acceptor.addExecutionListener(optimizationManager);
		this.acceptor.addMessagingListener(optimizationManager);
		
		// initialize proposer
		this.proposer = new FlexibleProposer(groupManager, this, clientRequestQueue, decisionHandler);
		
		// initialize consensus execution parameters
		this.paxosHighMark = this.groupManager.getConfiguration().getConsensusConfiguration().getPaxosHighMark();
		this.revivalHighMark = this.groupManager.getConfiguration().getConsensusConfiguration().getRevivalHighMark();
		this.timeoutHighMark = this.groupManager.getConfiguration().getConsensusConfiguration().getTimeoutHighMark();
		// -1 means no instance is executing or nothing has been decided yet.
		this.currentConsensusInstance = new AtomicInteger(-1);
		this.lastDecidedConsensusInstance = new AtomicInteger(-1);
		// Enabled from construction, so handleMessage delivers straight to the acceptor until
		// pause is called.
		this.isEnabled = new AtomicBoolean(true);
		
		logger.info("Created {} on {}.", this.getClass().getSimpleName(), self);
	}
	
	@Override
	public void addExecutionListener(ConsensusExecutionListener listener) {
		this.acceptor.addExecutionListener(listener);
	}
	
	@Override
	public void addMessagingListener(ConsensusMessagingListener listener) {
		this.acceptor.addMessagingListener(listener);
	}
	
	@Override
	public void start() {
		logger.info("Starting {} on {}.", this.getClass().getSimpleName(), self);
		this.proposer.start();
	}

	@Override
	public void close() throws IOException {
		logger.info("Closing {} on {}.", this.getClass().getSimpleName(), self);
		// Disabling first makes handleMessage stash incoming messages instead of delivering them;
		// clearStopped then discards what has been stashed.
		isEnabled.set(false);
		this.proposer.close();
		clearStopped();
	}
	
	@Override
	public void onConsensusDecision(int consensusInstance) {
		setLastDecidedConsensus(consensusInstance);
	}
	
	@Override
	public void onConsensusFinished(int consensusInstance) {
		// A mismatch is only logged; the current instance is cleared in either case.
		if(lastDecidedConsensusInstance.get() != consensusInstance) {
			logger.error("Finishing consensus instance {}, but last decided consensus was {}!", consensusInstance, lastDecidedConsensusInstance.get());
		}
		setNoCurrentConsensus();
	}

	// Methods related to the messages which are stopped
	@Override
	public boolean hasMsgs(){
		return !this.stoppedMsgs.isEmpty();
	}
	
	@Override
	public Queue<ConsensusMessage> getStoppedMsgs() {
		// The live queue is returned, so changes by callers affect this manager directly.
		return this.stoppedMsgs;
	}
	
	@Override
	public void clearStopped() {
		stoppedMsgsLock.lock();
		try {
			this.stoppedMsgs.clear();
		} finally {
			stoppedMsgsLock.unlock();
		}
	}

	@Override
	public void signalIsLeader() {
		this.proposer.signalIsLeader();
	}

	@Override
	public void signalNewMessages() {
		this.proposer.signalNewMessages();
	}

	@Override
	public boolean isRunning() {
		return this.isEnabled.get();
	}

	@Override
	public void pause() {
		logger.debug("Pausing {} on {}.", this.getClass().getSimpleName(), self);
		this.proposer.pause();
		
		// The flag is changed under stoppedMsgsLock so it cannot flip while resume is draining the
		// stopped queue.
		stoppedMsgsLock.lock();
		try {
			this.isEnabled.set(false);
		} finally {
			stoppedMsgsLock.unlock();
		}
	}

	@Override
	public void resume() {
		logger.debug("Resuming {} on {}. There are {} stopped and {} out of context messages.", this.getClass().getSimpleName(), self, stoppedMsgs.size(), outOfContextProposes.size() + outOfContext.size());
		stoppedMsgsLock.lock();
		try {
			this.isEnabled.set(true);
			
			if(stoppedMsgs.size() > 0) {
				logger.info("Processing {} stopped messages at resuming exeution.", stoppedMsgs.size());
			}
			
			// deliver all stopped messages to the acceptor
			while (!stoppedMsgs.isEmpty()) {
				ConsensusMessage stoppedMessage = stoppedMsgs.remove();
				// Only execute consensus instances which are higher than the last decided one
				if(stoppedMessage.getNumber() > lastDecidedConsensusInstance.get()) {
					logger.info("Deliver stopped message for consensus {}: {}", stoppedMessage.getNumber(), stoppedMessage);
					acceptor.deliver(stoppedMessage);
				}
			}
		} finally {
			stoppedMsgsLock.unlock();
		}
		
		
		// The proposer resumes only after the backlog has been delivered. If this replica
		// coordinates the current view it is woken as leader.
		this.proposer.resume();
		if(groupManager.getCurrentView().getCoordinator().equals(self)) {
			this.signalIsLeader();
		}
	}

	/**
	 * Returns true only when the message may be delivered now. Otherwise it is stashed as stopped,
	 * buffered as out of context, or rejected, possibly starting a state transfer. All high marks
	 * are offsets from the last decided instance: with last decided 10 and paxosHighMark 100,
	 * messages for 110 or above exceed the mark.
	 */
	@Override
	public boolean checkLimits(ConsensusMessage message) {
		logger.debug("Replica {} checks if message {} can be execute now.", self, message);
		// keep track of changes to last decided / current consensus instance
		outOfContextLock.lock();
		try {
			// check if the consensus of this message is too far apart
			int consensusToExecute = message.getNumber();
			int lastDecidedConsensus = lastDecidedConsensusInstance.get();
			int currentConsensus = currentConsensusInstance.get();
			
			boolean isLate = consensusToExecute <= lastDecidedConsensus;
			boolean isAnyConsensusInExecution = currentConsensus != -1;
			boolean isRetrievingState = stateSynchronizationTrigger.isStateSynchronizationOngoing();
			
			boolean isBehindRecoveredHighMark = !isAnyConsensusInExecution && consensusToExecute >= lastDecidedConsensus + this.revivalHighMark;
			boolean isBehindHighMark = consensusToExecute >= lastDecidedConsensus + this.paxosHighMark;
			boolean isBehindTimedOutHighMark = !isEnabled.get() && consensusToExecute >= lastDecidedConsensus + this.timeoutHighMark;
			boolean isNotDirectlyFollowingConsensusInstance = consensusToExecute > lastDecidedConsensus + 1;
			boolean belongsToUpcomingConsensus = (isAnyConsensusInExecution) && currentConsensus < consensusToExecute;
			boolean isNotTheProposeForNextConsensus = (!isAnyConsensusInExecution) && (consensusToExecute == lastDecidedConsensus + 1) && message.getType() != MessageFactory.PROPOSE;
			boolean isNotTheProposeOfTheCurrentLeader = (!isAnyConsensusInExecution) && (consensusToExecute == lastDecidedConsensus + 1) && message.getType() == MessageFactory.PROPOSE && !NodeIdentifier.node(message.getSender()).equals(groupManager.getCurrentView().getCoordinator());
			
			// check whether the message can be handled regularly
			if((!isLate ||
				isRetrievingState) &&
				!isBehindRecoveredHighMark &&
				!isBehindHighMark &&
				!isBehindTimedOutHighMark
			) {
				// if replica is stopped, add message to stopped
				if(!isEnabled.get()) {
					// Being paused takes precedence over state retrieval. Stashed messages are
					// replayed on resume only if they are above the last decided instance at that
					// time.
					addStoppedMessage(message);
					logger.warn("Replica {} is stopped and cannot process message {}. Adding message to stopped messages.", self, message);
					return false;
				}
				
				// if replica is retrieving state, add message to out of context
				// because, after recovering the state, these messages must be 'replayed'
				if (isRetrievingState) {
					// Messages arriving during state retrieval are kept out of context so they can
					// be replayed once the state is installed.
					addOutOfContextMessage(message);
					logger.debug("Replica {} is retrieving state. Adding message {} to out of context messages.", self, message);
					return false;
				}
				
				// check if message belongs to upcoming consensus instance
				// if so, add to out of context messages
				if (isNotDirectlyFollowingConsensusInstance || belongsToUpcomingConsensus) {
					// Messages beyond the next instance are held back. With last decided 10 and
					// nothing executing, a message for 12 is buffered; with 11 executing, a
					// message for 12 is also buffered.
					addOutOfContextMessage(message);
					logger.debug("Replica {} receveived message for upcoming consensus. Adding message {} to out of context messages.", self, message);
					return false;
				}
				
				// check if message is a non-propose message of a directly following consensus instance
				// because in that case the propose of the current leader has to be processed first
				if (isNotTheProposeForNextConsensus) {
					// A write or accept for the next instance waits until that instance's propose
					// has been handled.
					addOutOfContextMessage(message);
					logger.debug("Replica {} receveived message for upcoming consensus but needs to handle propose first. Adding message {} to out of context messages.", self, message);
					return false;
				}
				
				// check if message is a propose of a following consensus instance, but not from the leader of next consensus
				if (isNotTheProposeOfTheCurrentLeader) {
					// A propose for the next instance from a node other than the coordinator is
					// buffered, not dropped. A later propose for the same instance replaces it.
					addOutOfContextMessage(message);
					logger.debug("Replica {} receveived propose for upcoming consensus but not from current leader {}. Adding message {} to out of context messages.", self, groupManager.getCurrentView().getCoordinator(), message);
					return false;
				}
				
				// check if message belongs to a currently executed consensus instance, but not to the currently executed one
				if (message.getType() != MessageFactory.PROPOSE && consensusToExecute != currentConsensusInstance.get()) {
					addOutOfContextMessage(message);
					logger.debug("Replica {} receveived message for consensus other than the currently executing one. Adding message {} to out of context messages.", self, message);
					return false;
				}
				
				// check if the currently executed consensus was not yet proposed
				boolean isNotYetProposed;
				consensusesLock.lock();
				try {
					isNotYetProposed = !consensuses.containsKey(consensusToExecute) || !consensuses.get(consensusToExecute).isProposed();
				} finally {
					consensusesLock.unlock();
				}
				if (message.getType() != MessageFactory.PROPOSE && isNotYetProposed) {
					addOutOfContextMessage(message);
					logger.debug("Replica {} receveived message for upcoming consensus that was not yet proposed. Adding message {} to out of context messages.", self, message);
					return false;
				}
				
				// otherwise, the message can be processed
				logger.debug("Replica {} receveived messge that can be processed in currently executed consensus instances.", self);
				return true;
			}
			
			// somehow, we have a failed limit check
			
			// check if consensus is too far apart
			if(isBehindRecoveredHighMark) {
				logger.warn("Replica {} is not ready to process message {}. Replica recovered lately and is more than {} consensus instances behind. Last executed consensus was {}.", self, message, revivalHighMark, lastDecidedConsensus);
				
			} else if(isBehindHighMark) {
				logger.warn("Replica {} is not ready to process message {}. Replica is fallen behind with more than {} consensus instances. Last executed consensus was {}.", self, message, paxosHighMark, lastDecidedConsensus);
				
			} else if(isBehindTimedOutHighMark) {
				logger.warn("Replica {} is not ready to process message {}. Replica is timed out and is more than {} consensus instances behind. Last executed consensus was {}.", self, message, timeoutHighMark, lastDecidedConsensus);
				
			} else if(isLate) {
				logger.debug("Replica {} is not ready to process message {}. The message is for already executed consensus {}. Last executed consensus was {}.", self, message, consensusToExecute, lastDecidedConsensus);
			
			} else {
				logger.error("Replica {} is not ready to process message {}. Last executed consensus was {}. However, this could should never be reached!", self, message, lastDecidedConsensus);
			}
			
			
			// Far-ahead messages are kept out of context, so isDecidable can count them.
			if (isBehindRecoveredHighMark || isBehindHighMark || isBehindTimedOutHighMark) {
				addOutOfContextMessage(message);
			}
			
			// state transfer
			if((isBehindRecoveredHighMark || isBehindHighMark || isBehindTimedOutHighMark) 
					&& groupManager.getConfiguration().getStateConfiguration().isStateTransferEnabled() 
					&& !isRetrievingState
					&& isDecidable(consensusToExecute)) {
				
				logger.warn("Received enough messages to decide consensus instance {}, but messages are out of context! Last decided consensus is {}.", 
						consensusToExecute, lastDecidedConsensus);
				logger.info("Initiate state transfer for consensus {}, which is the consensus before the currently decidable instance {}.", consensusToExecute - 1, consensusToExecute);
				
				stateSynchronizationTrigger.requestState(consensusToExecute - 1);
			}
			
			return false;
		} finally {
			outOfContextLock.unlock();
		}
	}
	
	@Override
	public boolean receivedOutOfContextPropose(int consensusInstance) {
		outOfContextLock.lock();
		try {
			return outOfContextProposes.get(consensusInstance) != null;
		} finally {
			outOfContextLock.unlock();
		}
	}
	
	/**
	 * Deletes all out of context messages, including proposes.
	 */
	protected void clearOutOfContextMessages() {
		outOfContextLock.lock();
		try{
			outOfContextProposes.clear();
			outOfContext.clear();
		} finally{
			outOfContextLock.unlock();
		}
	}

	/**
	 * Removes all {@link Consensus Consensus } up to consensus with instance {@code consensusInstance}.
	 * 
	 * @param consensusInstance Id of the last consensus to remove.
	 * @return The {@link FlexibleConsensus FlexibleConsensus } with instance {@code consensusInstance}.
	 */
	@Override
	public FlexibleConsensus removeConsensus(int consensusInstance) {
		logger.debug("Replica {} removes all currently active consensus instances up to consensus {}.", self, consensusInstance);
		
		consensusesLock.lock();
		// The exact instance is removed and returned. The loop also removes every instance from
		// the previous sweep point up to but excluding it. With lastRemovedConsensusInstance 5,
		// removeConsensus(8) drops 5, 6 and 7 and returns 8; the next sweep starts at 8. Only the
		// exact instance's out-of-context entries are dropped here; removeOutOfContexts handles a
		// range.
		FlexibleConsensus result = consensuses.remove(consensusInstance);
		try{
			for(int i = lastRemovedConsensusInstance; i < consensusInstance; i++) {
				consensuses.remove(i);
			}
			lastRemovedConsensusInstance = consensusInstance;
			
		} finally{
			consensusesLock.unlock();
		}

		outOfContextLock.lock();
		try {
			outOfContextProposes.remove(consensusInstance);
			outOfContext.remove(consensusInstance);
		} finally { 
			outOfContextLock.unlock();
		}

		return result;
	}
	
	/**
	 * Removes all out of context messages and proposes up to and including
	 * the consensus with instance {@code consensusInstance}.
	 * @param consensusInstance Id of the last consensus whose messages are removed.
	 */
	@Override
	public void removeOutOfContexts(int consensusInstance) {
		logger.debug("Replica {} removes all out of context messages up to consensus {}.", self, consensusInstance);
		outOfContextLock.lock();
		try{

			// remove proposes
			Integer[] keys = new Integer[outOfContextProposes.keySet().size()];
			outOfContextProposes.keySet().toArray(keys);
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] <= consensusInstance) {
					outOfContextProposes.remove(keys[i]);
				}
			}

			// remove out-of-context messages
			keys = new Integer[outOfContext.keySet().size()];
			outOfContext.keySet().toArray(keys);
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] <= consensusInstance) {
					outOfContext.remove(keys[i]);
				}
			}
			
		} finally{
			outOfContextLock.unlock();
		}
	}
	
	@Override
	public FlexibleConsensus getConsensus(int consensusInstance) {
		consensusesLock.lock();
		try{
			// Instances are created on first lookup, so every call registers the instance in
			// consensuses.
			FlexibleConsensus consensus = consensuses.get(consensusInstance);
			if (consensus == null){
				consensus = new FlexibleConsensus(
						self, 
						consensusInstance, 
						decisionHandler
						);
				
				logger.debug("Replica {} creates consensus {}.", self, consensusInstance);
				consensuses.put(consensusInstance, consensus);
			}
			return consensus;
		} finally{
			consensusesLock.unlock();
		}
	}	
	
	@Override
	public boolean isDecidable(int consensusInstance) {
		logger.debug("Replica {} checks if consensus {} is decidable.", self, consensusInstance);
		
		// if no propose was received yet, abort
		if (!receivedOutOfContextPropose(consensusInstance)) {
			logger.debug("Consensus {} is not decidable, since replica {} did not receive a matching propose.", consensusInstance, self);
			return false;
		}
		
		// getConsensus creates the instance and the epoch is created for the propose's epoch, so
		// this check has the side effect of registering both.
		FlexibleConsensus consensus = getConsensus(consensusInstance);
		ConsensusMessage propose = outOfContextProposes.get(consensus.getInstance());
		ConsensusEpoch epoch = consensus.getOrCreateEpoch(propose.getEpoch(), groupManager);
		
		// compute hash of the proposal (must match that of write or accept messages)
		byte[] proposalHash = digester.computeDigest(propose.getValue());
		
		// check if replica received at least one write/accept message
		List<ConsensusMessage> messages = outOfContext.get(consensusInstance);
		if (messages == null) {
			logger.debug("Consensus {} is not decidable, since replica {} did only receive a propose message so far.", consensusInstance, self);
			return false;
		}
		
		// count write (44782) and accept (44783) messages
		int receivedWriteMessages = 0;
		int receivedAcceptMessages = 0;
		for (ConsensusMessage msg : messages) {
			// check if messages match the current epoch and proposal hash
			if (msg.getEpoch() == epoch.getTimestamp() && Arrays.equals(proposalHash, msg.getValue())) {
				if (msg.getType() == MessageFactory.WRITE) {
					receivedWriteMessages++;
				} else if (msg.getType() == MessageFactory.ACCEPT) {
					receivedAcceptMessages++;
				}
			}
		}
		
		// check if write and accept messages agree with respective quorum sizes
		if (groupManager.getConfiguration().getGroupConfiguration().isBFT()) {
			// BFT requires 2f + 1 (here called majority quorum) write and 2f + 1 accept proposals
			if (receivedWriteMessages >= groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum()
					&& receivedAcceptMessages >= groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum()
					) {
				logger.debug("Consensus {} is decidable, since replica {} did receive {} write and {} accept messages.", consensusInstance, self, receivedWriteMessages, receivedAcceptMessages);
				return true;
				
			} else {
				logger.debug("Consensus {} is not decidable, since replica {} did only receive {} write and {} accept messages so far.", consensusInstance, self, receivedWriteMessages, receivedAcceptMessages);
				return false;
			}
			
		} else {
			// CFT requires only "f + 1 = majority quorum" accepts
			if (receivedAcceptMessages >= groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum()) {
				logger.debug("Consensus {} is decidable, since replica {} did receive and {} accept messages.", consensusInstance, self, receivedAcceptMessages);
				return true;
				
			} else {
				logger.debug("Consensus {} is not decidable, since replica {} did only receive {} accept messages so far.", consensusInstance, self, receivedAcceptMessages);
				return false;
			}
			
		}
	}
	
	@Override
	public void startConsensus(int consensusInstance, Proposal proposal) {
		acceptor.startConsensus(consensusInstance, proposal.getValue());
	}

	@Override
	public Proposal createProposal() {
		return proposer.createProposal();
	}

	@Override
	public TOMMessage[] deserializeProposal(byte[] proposedValue){
		// Whether signatures are used decides how the batch is read.
		return new BatchReader(
				proposedValue, 
				groupManager.getConfiguration().getSecurityConfiguration().useSignatures()
				).deserialiseRequests(groupManager);
	}

	@Override
	public void addToClientManager(TOMMessage[] proposedMessages){
		proposer.addRequestsToClientManager(proposedMessages);
	}

	@Override
	public void processOutOfContext() {
		// Runs only while no instance is executing. Last decided is re-read after each delivery,
		// because delivering a buffered propose may decide that instance and move last decided
		// forward, so the next instance is tried. Each propose is removed as it is delivered, so
		// if an instance is not decided the next check finds no propose and the loop ends.
		if (currentConsensusInstance.get() == -1) {
			int nextConsensus = getLastDecidedConsensusInstance() + 1;
			while (receivedOutOfContextPropose(nextConsensus)) {
				processOutOfContextPropose(getConsensus(nextConsensus));
				nextConsensus = getLastDecidedConsensusInstance() + 1;
			}
		}
	}

	@Override
	public void processOutOfContextPropose(Consensus consensus) {
		logger.debug("Replica {} processes the out of context propose for consensus {}.", self, consensus.getId());
		outOfContextLock.lock();
		try {
			// Removing the propose ensures it is delivered at most once.
			ConsensusMessage propose = outOfContextProposes.remove(consensus.getId());
			
			// if there is an out-of-context propose for this consensus, execute it
			if (propose == null) {
				logger.debug("Replica {} cannot process the out of context propose for consensus {}.", self, consensus.getId());
				return;
			}
			
			// The lock is reentrant, so a call from the acceptor back into this manager on the
			// same thread does not block.
			acceptor.deliver(propose);
		} finally {
			outOfContextLock.unlock();
		}
	}

	@Override
	public void processOutOfContext(Consensus consensus) {
		logger.debug("Replica {} processes the out of context messages for consensus {}.", self, consensus.getId());
		outOfContextLock.lock();
		try {
			// The whole list is taken out of the map, so messages after the one that decides the
			// instance are discarded rather than kept.
			List<ConsensusMessage> messages = outOfContext.remove(consensus.getId());
			
			// if there are out-of-context messages for this consensus, execute them
			if (messages == null) {
				logger.debug("Replica {} does not have an out of context propose for consensus {}.", self, consensus.getId());
				return;
			}
			
			logger.debug("Replica {} executes {} out of context messages for consensus {}.", self, messages.size(), consensus.getId());
			for (ConsensusMessage message : messages) {
				acceptor.deliver(message);
				// Delivery stops as soon as the instance is decided.
				if(consensus.isDecided()) {
					logger.debug("Replica {} decided out of context consensus {}.", self, consensus.getId());
					break;
				}
			}
		} finally {
			outOfContextLock.unlock();
		}
	}

	@Override
	public void addOutOfContextMessage(ConsensusMessage message) {
		logger.debug("Replica {} adds message {} to the out of context messages.", self, message);
		outOfContextLock.lock();
		try {
			// Only one propose is kept per instance, and a later one replaces an earlier one.
			// Other messages are appended in arrival order.
			if (message.getType() == MessageFactory.PROPOSE) {
				outOfContextProposes.put(message.getNumber(), message);
				
			} else {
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
	
	public void addStoppedMessage(ConsensusMessage message) {
		logger.debug("Replica {} adds message {} to the stopped messages.", self, message);
		stoppedMsgsLock.lock();
		try {
			stoppedMsgs.add(message);
		} finally {
			stoppedMsgsLock.unlock();
		}
	}

	@Override
	public String toString() {
		return String.format("%s%d (Current: %d, Last: %d, Stopped: %d [%s]",
				getClass().getSimpleName(),
				self.getIdentifier(),
				currentConsensusInstance.get(),
				lastDecidedConsensusInstance.get(),
				stoppedMsgs.size(),
				stoppedMsgs.toString()
				);
	}

	@Override
	public int getCurrentlyExecutingConsensusInstance(){
		return currentConsensusInstance.get();
	}

	@Override
	public int getLastDecidedConsensusInstance(){
		return lastDecidedConsensusInstance.get();
	}
	
	@Override
	public void setCurrentConsensus(int consensusInstance){
		logger.debug("Switching consensus from #{} to #{}.",
				getCurrentlyExecutingConsensusInstance(),
				consensusInstance);
		
		// -1 is rejected here; setNoCurrentConsensus marks the replica as idle.
		if (consensusInstance< 0) {
			logger.error("Cannot set consensus execution for negative consensus id!");
			throw new IllegalArgumentException("Consensus id must not be negative!");
			
		} else {
			currentConsensusInstance.set(consensusInstance);
			
			if (getCurrentlyExecutingConsensusInstance() == -1 && !stateSynchronizationTrigger.isStateSynchronizationOngoing()) {
				proposer.signalCanPropose();
			}
		}
	}
	
	@Override
	public void setNoCurrentConsensus(){
		logger.debug("Replica {} finished consensus#{} and is currently not executing any consensus (inExecution = -1).", 
				self,
				getLastDecidedConsensusInstance());
		
		currentConsensusInstance.set(-1);
		// The proposer is not woken while state synchronization is ongoing.
		if(!stateSynchronizationTrigger.isStateSynchronizationOngoing()) {
			proposer.signalCanPropose();
		}
	}
	
	@Override
	public void setLastDecidedConsensus(int consensusInstance){
		logger.debug("Switching last decided consensus from #{} to #{}.",
				getLastDecidedConsensusInstance(),
				consensusInstance);
		
		// -1 is accepted and means nothing decided; anything lower is rejected.
		if (consensusInstance < -1) {
			logger.error("Cannot set last decided consensus to negative consensus id!");
			throw new IllegalArgumentException("Consensus id must not be negative!");
			
		} else {
			lastDecidedConsensusInstance.set(consensusInstance);
			// Every decision also removes older instances and their buffered messages.
			updateStableConsensus(consensusInstance);
		}
	}
	
	protected void updateStableConsensus(int consensusInstance) {
		int stableConsensus = -1;
		
		// Keeps the three most recent decided instances and their buffered messages. Deciding 10
		// makes 7 stable, and everything up to and including 7 is removed. For instances 0 to 2
		// nothing is removed and the logged value stays -1.
		if(consensusInstance > 2) {
			stableConsensus = consensusInstance - 3;
			
			removeOutOfContexts(stableConsensus);
			removeConsensus(stableConsensus);
		}
		
		logger.debug("Replica {} sets last stable consensus to {}. and current consensus is -1.", self, stableConsensus);
	}
	
	/**
	 * Use with extreme caution!
	 */
	@Override
	public void discardLastDecidedConsensus() {
		logger.warn("Replica {} discards the decided consensus#{} and has now no recently decidedConsensus.", 
				self,
				getLastDecidedConsensusInstance());
		// With -1, later limit checks treat no instance as late. No cleanup of older instances is
		// done here.
		lastDecidedConsensusInstance.set(-1);
	}




	@Override
	public void handleMessage(ConsensusMessage message) {		
		//check if stashed, otherwise deliver to acceptor
		stoppedMsgsLock.lock();
		try {
			if (!isEnabled.get()) {
				addStoppedMessage(message);
				return;
			}
		} finally {
			stoppedMsgsLock.unlock();
		}
		acceptor.deliver(message);
	}
	
	@Deprecated
	@Override
	public boolean isStopped() {
		throw new UnsupportedOperationException("Deprecated!");
	}
	@Deprecated
	@Override
	public void stop() {
		throw new UnsupportedOperationException("Deprecated!");
	}
	@Deprecated
	@Override
	public void restart() {
		throw new UnsupportedOperationException("Deprecated!");
	}
	@Deprecated
	@Override
	public void setNewLeader(int leader) {
		throw new UnsupportedOperationException("Deprecated!");
	}
	@Deprecated
	@Override
	public int getCurrentLeader() {
		throw new UnsupportedOperationException("Deprecated!");
	}
	@Deprecated
	@Override
	public void setTOMLayer(TomLayer tom) {
		throw new UnsupportedOperationException("Deprecated!");
	}
	@Deprecated
	@Override
	public TomLayer getTOMLayer() {
		throw new UnsupportedOperationException("Deprecated!");
	}
	@Deprecated
	@Override
	public Acceptor getAcceptor() {
		throw new UnsupportedOperationException("Deprecated!");
	}
	@Deprecated
	@Override
	public Proposer getProposer() {
		throw new UnsupportedOperationException("Deprecated!");
	}

	@Override
	public void installDecidedConsensus(FlexibleDecision decision) {
		FlexibleConsensus consensus = getConsensus(decision.getConsensusInstance());
		ConsensusEpoch epoch = null;
		for (ConsensusMessage consensusMessage : decision.getProof()) {
			if(epoch == null) {
				// initialize epoch
				epoch = consensus.getOrCreateEpoch(consensusMessage.getEpoch(), groupManager);
				
				// propose if not yet proposed
				if(lastDecidedConsensusInstance.get() + 1 == decision.getConsensusInstance()) {
					logger.info("Replica {} has not yed decided consensus {}, its last decedide consensus is {}.", 
							self, decision.getConsensusInstance(), lastDecidedConsensusInstance.get());
					consensus.proposed(decision.getProposal(), true);
				} else {
					consensus.proposed(decision.getProposal(), false);
				}
			}
			
			// switch epoch if multiple epochs are used in a proof
			if(epoch.getTimestamp() != consensusMessage.getEpoch()) {
				logger.error("Proof contains messages from multiple epochs!");
				logger.warn("Strange... proof of last decided consensus contains messages from more than just one epoch");
				epoch = consensus.getOrCreateEpoch(consensusMessage.getEpoch(), groupManager);
			}
			
			// add message to proof
			epoch.addToProof(consensusMessage);
			
			// accept (44783) and write (44782) messages
			if(consensusMessage.getType() == MessageFactory.ACCEPT) {
				epoch.setAccept(consensusMessage.getSender(), consensusMessage.getValue());
				
			} else if (consensusMessage.getType() == MessageFactory.WRITE) {
				epoch.setWrite(consensusMessage.getSender(), consensusMessage.getValue());
				
			}
		}
		
		// finally, decide epoch if an epoch was set
		if (epoch != null) {
			logger.info("Successfully installed decision {}.", decision);
			// The same next-instance test as for proposing selects the flag passed to decide.
			if(lastDecidedConsensusInstance.get() + 1 == decision.getConsensusInstance()) {
				logger.info("Replica {} has not yed decided consensus {}, its last decedide consensus is {}.", 
						self, decision.getConsensusInstance(), lastDecidedConsensusInstance.get());
				epoch.decide(true);
			} else {
				epoch.decide(false);
			}
		} else {
			logger.error("Failed to install decision {}.", decision);
		}
	}

	@Deprecated
	@Override
	public void installConsensus(int consensusInstance, CertifiedDecision proof) {
		// Only FlexibleDecision proofs can be installed; any other type is rejected with an
		// unchecked exception.
		if (proof instanceof FlexibleDecision) {
			installDecidedConsensus((FlexibleDecision) proof);
		} else {
			throw new UncheckedJallaVexException("Must be a certified flexible decision!");
		}
	}

}
