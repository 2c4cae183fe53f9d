/*
 * Runs the group synchronization protocol that moves a replica group from one coordination epoch
 * to the next after requests time out, using LCMessages of type STOP, STOPDATA and SYNC. A timeout
 * or an incoming STOP registers a GroupSynchronization for the epoch after the installed one. STOP
 * votes are counted; enough of them make this replica join with its own STOP and then call
 * synchronize, which installs the epoch and sends the last decision and a signed consensus state
 * to the new coordinator. The coordinator gathers these, broadcasts SYNC and finalises, and the
 * other replicas finalise when they accept that SYNC. All paths share two epoch counters, a
 * lock-guarded map of synchronizations and a per-epoch buffer of early messages that is replayed
 * once its epoch becomes current; finalising either installs the agreed last decision and proposes
 * the next value, or, on a lagging replica, requests state transfer and waits for
 * resumePausedGroupSynchronization.
 */
package jallavex.synchronization;

import jallavex.CheckedJallaVexException;
import jallavex.UncheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.authentication.SignerVerifier;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.client.RequestReceiver;
import jallavex.consensus.Consensus;
import jallavex.consensus.ConsensusData;
import jallavex.consensus.ConsensusEpoch;
import jallavex.consensus.ConsensusState;
import jallavex.consensus.FlexibleConsensus;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.consensus.TimestampValuePair;
import jallavex.consensus.execution.ConsensusExecutionManager;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.state.StateSynchronizationTrigger;
import jallavex.tom.core.messages.ForwardedMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCMessage;
import jallavex.tom.util.BatchBuilder;
import jallavex.tom.util.BatchReader;
import jallavex.tom.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.SignedObject;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jallavex.identity.NodeIdentifier.node;

public class DefaultFlexibleSynchronizer implements FlexibleSynchronizer, GroupSynchronizationTrigger {

	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final ReplicaGroupManager groupManager;

	protected final FlexibleServerCommunicationSystem communication;
	protected final StopTimeoutManager timeoutManager;

	protected final RequestReceiver tomRequestReceiver;
	protected final ConsensusExecutionManager executionManager;

	protected final GroupSynchronizationReceiver groupSynchronizationReceiver;
	protected final StateSynchronizationTrigger stateSynchronizationTrigger;

	protected final MessageFactory messageFactory;
	protected final BatchBuilder batchBuilder;
	protected final Digester digester;
	protected final SignerVerifier signer;
	protected final PrivateKey privateKey;

	/**
	 * Coordination epoch this replica has installed, reported by getCoordinationEpoch; STOP
	 * messages are processed only for this value plus one, STOPDATA and SYNC messages only for
	 * this value itself.
	 */
	protected AtomicInteger lastCoordinationEpoch;
	/**
	 * Epoch of the synchronization being prepared; prepareSynchronization sets it and synchronize
	 * copies it into lastCoordinationEpoch, for example last 2 and next 3 while the move to epoch
	 * 3 is under way. Both counters are equal at start, after synchronize and after
	 * setCoordinationEpoch.
	 */
	protected AtomicInteger nextCoordinationEpoch;

	/**
	 * Map from coordination epoch to group synchronizations
	 */
	protected final Map<Integer, GroupSynchronization> groupSynchronizations;

	/**
	 * Reentrant because methods holding it call others that lock it again, such as
	 * requestSynchronization calling isAnySynchronizationOngoing and initiateSynchronization,
	 * which in turn calls prepareSynchronization.
	 */
	protected final Lock groupSynchronizationLock = new ReentrantLock();

	/**
	 * Map from coordination epoch to the set of out of context LCMessages
	 */
	protected final Map<Integer, Set<LCMessage>> outOfContextMessages;

	/**
	 * Synchronization created most recently by prepareSynchronization; a non-null value counts as
	 * a synchronization being ongoing for requestSynchronization and followEstablishedView, and it
	 * is set back to null once its epoch is cleared.
	 */
	protected GroupSynchronization latestGroupSynchronization;

	/**
	 * Set by finalise when this replica is too far behind and must first fetch service state; it
	 * holds what resumePausedGroupSynchronization needs to rerun finalise, and finalise sets it to
	 * null again after installing a proposal.
	 */
	protected TemporaryConsensusData temporaryConsensusData;

	public DefaultFlexibleSynchronizer(
			ReplicaGroupManager groupManager,
			FlexibleServerCommunicationSystem communication,
			RequestReceiver tomRequestReceiver,
			ConsensusExecutionManager executionManager,
			GroupSynchronizationReceiver groupSynchronizationReceiver,
			StateSynchronizationTrigger stateSynchronizationTrigger) {
		this.groupManager = groupManager;
		this.self = groupManager.getNodeIdentifier();
		// Each replica gets a logger named after this class with its own node identifier appended.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.communication = communication;
		// Created here and used only to schedule the own STOP of an epoch and to cancel scheduled
		// STOPs.
		this.timeoutManager = new StopTimeoutManager(groupManager, communication);

		this.stateSynchronizationTrigger = stateSynchronizationTrigger;
		this.groupSynchronizationReceiver = groupSynchronizationReceiver;
		this.tomRequestReceiver = tomRequestReceiver;
		this.executionManager = executionManager;

		this.messageFactory = new MessageFactory(self.getIdentifier());
		this.batchBuilder = BatchBuilder.DEFAULT;
		// Digester, SignerVerifier and private key all come from the security configuration; any
		// algorithm, key spec or I/O failure while loading them aborts construction with an
		// unchecked exception.
		try {
			this.digester = new Digester(
				groupManager.getConfiguration().getSecurityConfiguration().getHashAlgorithm(),
				groupManager.getConfiguration().getSecurityConfiguration().getHashAlgorithmProvider()
			);
			this.signer = new SignerVerifier(
				groupManager.getConfiguration().getSecurityConfiguration().getSignatureAlgorithm(),
				groupManager.getConfiguration().getSecurityConfiguration().getSignatureAlgorithmProvider()
			);
			// This key signs the ConsensusState that synchronize sends in STOPDATA or records as
			// coordinator.
			this.privateKey = groupManager.getConfiguration().getKeyLoader().loadPrivateKey();
		} catch(NoSuchAlgorithmException | InvalidKeySpecException | IOException cause) {
			throw new UncheckedJallaVexException("Could not initialize synchronizer!", cause);
		}

		this.latestGroupSynchronization = null;
		this.groupSynchronizations = new HashMap<>();
		this.outOfContextMessages = new HashMap<>();

		// Both counters start at 0, so the first synchronization requested without an established
		// view targets epoch 1.
		this.lastCoordinationEpoch = new AtomicInteger(0);
		this.nextCoordinationEpoch = new AtomicInteger(0);

		logger.info("Created {} on {}.", getClass().getSimpleName(), self);
	}

	/**
	 * Clears all synchronization state under the lock and starts both epochs at 0 again; the
	 * counters are replaced by new AtomicInteger objects rather than set.
	 */
	public void reset() {
		groupSynchronizationLock.lock();
		try {
			latestGroupSynchronization = null;
			groupSynchronizations.clear();
			outOfContextMessages.clear();

			this.lastCoordinationEpoch = new AtomicInteger(0);
			this.nextCoordinationEpoch = new AtomicInteger(0);
			logger.info("Reset {} on {}.", getClass().getSimpleName(), self);
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	/**
	 * Unlike reset, close keeps both epoch counters and leaves the timeout manager as it is.
	 */
	@Override
	public void close() throws IOException {
		logger.info("Closing {} on {}.", getClass().getSimpleName(), self);
		groupSynchronizationLock.lock();
		try {
			latestGroupSynchronization = null;
			groupSynchronizations.clear();
			outOfContextMessages.clear();
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	/**
	 * Drops synchronizations and buffered messages of the given epoch and of every earlier one.
	 */
	public void clearUntil(int coordinationEpoch) {
		clearGroupSynchronizationsUpTo(coordinationEpoch);
		clearOutOfContextMessagesUpTo(coordinationEpoch);
	}

	/**
	 * Removes buffer entries whose epoch is at most the given one: clearing up to 4 drops epochs 1
	 * to 4 and keeps 5. This method does not take groupSynchronizationLock.
	 */
	public void clearOutOfContextMessagesUpTo(int coordinationEpoch) {
		outOfContextMessages.entrySet().removeIf(entry -> entry.getKey() <= coordinationEpoch);
	}

	/**
	 * latestGroupSynchronization is reset only when its epoch lies in the cleared range, so a
	 * newer synchronization already prepared stays ongoing; clearing up to 3 while the latest is
	 * for epoch 4 keeps it.
	 */
	public void clearGroupSynchronizationsUpTo(int coordinationEpoch) {
		groupSynchronizationLock.lock();
		try {
			if(latestGroupSynchronization != null && latestGroupSynchronization.getCoordinationEpoch() <= coordinationEpoch) {
				latestGroupSynchronization = null;
			}
			groupSynchronizations.entrySet().removeIf(entry -> entry.getKey() <= coordinationEpoch);
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	/**
	 * True while a synchronization has been prepared and not yet cleared, whether or not it was
	 * initiated; compare isGroupSynchronizationOngoing.
	 */
	protected boolean isAnySynchronizationOngoing() {
		groupSynchronizationLock.lock();
		try {
			return latestGroupSynchronization != null;
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	/**
	 * True when a GroupSynchronization is registered for exactly this epoch.
	 */
	protected boolean isSynchronizationRequested(int coordinationEpoch) {
		groupSynchronizationLock.lock();
		try {
			return groupSynchronizations.get(coordinationEpoch) != null;
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	/**
	 * Registers a fresh GroupSynchronization for the epoch and makes it the latest. An epoch other
	 * than last plus one is only logged, not refused, and an existing entry for the epoch is
	 * replaced. With last 2, preparing epoch 3 sets next to 3 and maps 3 to the new object;
	 * preparing 5 instead logs a warning and still does both. nextCoordinationEpoch is set before
	 * the lock is taken.
	 */
	protected GroupSynchronization prepareSynchronization(int coordinationEpoch) {
		if(coordinationEpoch != lastCoordinationEpoch.get() + 1) {
			logger.warn("Cannot prepare synchronization for epoch {}, as i am currently in epoch {}!",
					coordinationEpoch, lastCoordinationEpoch.get()
			);
		}
		this.nextCoordinationEpoch.set(coordinationEpoch);
		groupSynchronizationLock.lock();
		try {
			GroupSynchronization groupSynchronization = new DefaultGroupSynchronization(groupManager, nextCoordinationEpoch.get());
			groupSynchronizations.put(coordinationEpoch, groupSynchronization);
			latestGroupSynchronization = groupSynchronization;
			return groupSynchronization;
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	/**
	 * Views that the group establishes by reconfiguration, such as one that ensures a new
	 * coordinator, move the coordination epoch without a synchronization. Outside a
	 * synchronization the installed epoch follows them, so every replica starts the next
	 * synchronization from the epoch of the same view.
	 */
	protected void followEstablishedView() {
		// The epoch only moves forward, and never while a synchronization is ongoing;
		// setCoordinationEpoch also drops state for the view's epoch and earlier. With view epoch
		// 4, last 2 and nothing ongoing, both counters become 4 and the next request targets epoch
		// 5.
		int viewEpoch = groupManager.getCurrentView().getCoordinationEpoch();
		if(!isAnySynchronizationOngoing() && viewEpoch > lastCoordinationEpoch.get()) {
			setCoordinationEpoch(viewEpoch);
		}
	}

	/**
	 * Entry point for locally timed-out requests. The view is followed first, so a new
	 * synchronization targets the epoch after the group's current one. With none ongoing it starts
	 * epoch last plus one; otherwise the timed-out requests join the latest synchronization's
	 * epoch, so repeated timeouts do not open a second epoch while one is pending.
	 */
	@Override
	public void requestSynchronization(List<TOMMessage> timedOutRequests) {
		followEstablishedView();
		groupSynchronizationLock.lock();
		try {
			if(!isAnySynchronizationOngoing()) {
				logger.error("No synchronization ongoing (current {}, next {})."
								+ " Initiating synchronization with {} timed out requests for next coordination epoch {}!",
						lastCoordinationEpoch.get(), nextCoordinationEpoch.get(),
						timedOutRequests.size(), lastCoordinationEpoch.get() + 1
				);
				initiateSynchronization(timedOutRequests, lastCoordinationEpoch.get() + 1);
			} else {
				logger.warn("There is already a synchronization requested (current {}, next {}). "
								+ "Supporting ongoing synchronization for coordination epoch {} with {} timed out requests!",
						lastCoordinationEpoch.get(), nextCoordinationEpoch.get(),
						latestGroupSynchronization.getCoordinationEpoch(), timedOutRequests.size()
				);
				initiateSynchronization(timedOutRequests, latestGroupSynchronization.getCoordinationEpoch());
			}
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	/**
	 * Creates or reuses the synchronization for the epoch, notifies the receiver and marks it
	 * initiated only on its first initiation, cancels scheduled STOPs up to the epoch and then
	 * casts this replica's own STOP.
	 */
	protected void initiateSynchronization(List<TOMMessage> timedOutRequests, int coordinationEpoch) {
		GroupSynchronization groupSynchronization = null;
		groupSynchronizationLock.lock();
		try {
			if(!isSynchronizationRequested(coordinationEpoch)) {
				groupSynchronization = prepareSynchronization(coordinationEpoch);
			} else {
				groupSynchronization = groupSynchronizations.get(coordinationEpoch);
			}

			if(!groupSynchronization.isInitiated()) {
				groupSynchronizationReceiver.initiateGroupSynchronization(groupSynchronization);
				groupSynchronization.initiate();
			}

			logger.warn("Initiating group synchronization. "
							+ "Advancing from coordination epoch {} to epoch {}."
							+ "Sending STOP messages together with {} timed out requests to the group.",
					lastCoordinationEpoch.get(), nextCoordinationEpoch.get(), timedOutRequests.size()
			);

			//Cancel STOP timeouts
			timeoutManager.cancelScheduledStopMessageUpTo(coordinationEpoch);

			//Add initial set of timed out requests
			groupSynchronization.setTimedOutRequests(timedOutRequests);

			// Achieve quorum of synchronization initiations
			groupSynchronization.getSynchronizationInitiations().addValue(self, self);
			// This replica counts itself in both the initiation and the request quorum before its
			// STOP is sent and before buffered STOPs are replayed, so a replayed STOP that
			// completes a quorum already finds the own vote. The STOP carries the stopped requests
			// known so far together with the timed-out ones.
			groupSynchronization.getSynchronizationRequests().addValue(self, self);

			// Send all known stopped messages to the client manager
			addStoppedRequestsToClientManager(groupSynchronization);

			// Send STOP message to group
			sendStopMessage(groupSynchronization.getCoordinationEpoch(), groupSynchronization.getStoppedAndTimedOutRequests());

			// Process all out of context STOP messages
			processOutOfContextStopMessages(groupSynchronization.getCoordinationEpoch());
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	/**
	 * Schedules the STOP with the timeout manager before sending it; when createStopMessage
	 * returned null, nothing is scheduled or sent.
	 */
	protected void sendStopMessage(int coordinationEpoch, List<TOMMessage> stoppedRequests) {
		LCMessage stop = createStopMessage(coordinationEpoch, stoppedRequests);
		logger.debug("Broadcast stop message {} to establish synchronization epoch {} to the other replicas.", stop, coordinationEpoch);
		if(stop != null) {
			timeoutManager.scheduleStopMessage(coordinationEpoch, stop);
			communication.send(groupManager.getReceiverList(stop), stop);
		}
	}

	/**
	 * The payload is written with Java serialization as a boolean flag followed, only when true,
	 * by one byte array holding the requests as a batch built with the configured signature
	 * setting. deserializeStopPayload reads exactly this layout, so both must change together. An
	 * I/O failure is logged and yields null.
	 */
	protected LCMessage createStopMessage(int coordinationEpoch, List<TOMMessage> stoppedRequests) {
		logger.debug("Creating STOP message to establish coordination epoch {} with {} request(s) to relay.", coordinationEpoch,
				stoppedRequests != null ? stoppedRequests.size() : 0);
		try (
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bos)) {
			// A null or empty list writes only false, so receivers get no requests from this STOP
			// but still count its sender as a vote.
			if(stoppedRequests != null && stoppedRequests.size() > 0) {
				byte[] serialized = batchBuilder.makeBatch(
						stoppedRequests,
						0, 0,
						groupManager.getConfiguration().getSecurityConfiguration().getUseSignatures() == 1
						);
				out.writeBoolean(true);
				out.writeObject(serialized);
			} else {
				out.writeBoolean(false);
				logger.warn("Strange... did not include any request in my STOP message for coordinationEpoch {}.", coordinationEpoch);
			}
			out.flush();
			bos.flush();
			byte[] payload = bos.toByteArray();
			// message type 3 = STOP
			return new LCMessage(self.getIdentifier(), 3, coordinationEpoch, payload);
		} catch (IOException cause) {
			logger.error("Could not create STOP message for {} requests in coordinationEpoch {}.", stoppedRequests.size(), coordinationEpoch, cause);
		}
		return null;
	}

	/**
	 * Sorts a STOP by its epoch against the counters. With last 2 and next 3, epochs up to 2 are
	 * dropped, 3 is processed and 4 or higher is buffered. With last 2 and next 4, epoch 4 reaches
	 * the final branch and is dropped, being neither last plus one nor above next. With no
	 * synchronization pending (last 2, next 2), 3 is processed and 4 is buffered.
	 */
	protected void handleStopMessage(LCMessage message) {
		logger.info("Received STOP message {} from {}. Coordination epoch: last:{}, next:{}, message: {}",
				message, message.getSender(), lastCoordinationEpoch.get(), nextCoordinationEpoch.get(), message.getReg()
		);
		if(message.getReg() <= lastCoordinationEpoch.get()) {
			// old message (ignore)
			logger.warn("STOP message for epoch {} from {} is old "
							+ "and will be discarded. Coordination epoch: last={}, next={}",
					message.getReg(), node(message.getSender()).getName(),
					lastCoordinationEpoch.get(), nextCoordinationEpoch.get()
			);
		} else if(message.getReg() == lastCoordinationEpoch.get()+1) {
			// STOP message concerning the current synchronization phase (process)
			logger.info("STOP message for epoch {} from {} timely and can be processed. Coordination epoch: last={}, next={}",
					message.getReg(), node(message.getSender()).getName(),
					lastCoordinationEpoch.get(), nextCoordinationEpoch.get()
			);
			processTimelyStopMessage(message, message.getReg());

		} else if(message.getReg() > nextCoordinationEpoch.get()) {
			// early (out-of-context) message (store it! could be a slow replica)
			logger.info("Received STOP message for epoch {} from {} is ahead of current synchronization"
							+ " and will be stored. Coordination epoch: last={}, next={}",
					message.getReg(), node(message.getSender()).getName(),
					lastCoordinationEpoch.get(), nextCoordinationEpoch.get()
			);
			addOutOfContextMessage(message);
		} else { // delayed STOP message (ignore)
			logger.warn("Received STOP message for epoch {} from {} is old "
							+ "and will be discarded. Coordination epoch: last={}, next={}",
					message.getReg(), node(message.getSender()).getName(),
					lastCoordinationEpoch.get(), nextCoordinationEpoch.get()
			);
		}
	}

	/**
	 * A timely STOP registers local state for its epoch if needed without initiating it, so
	 * counting can start before this replica times out itself; buffered STOPs for the same epoch
	 * are replayed afterwards.
	 */
	protected void processTimelyStopMessage(LCMessage stopMessage, int coordinationEpoch) {
		if(!isSynchronizationRequested(coordinationEpoch)) {
			prepareSynchronization(coordinationEpoch);
		}

		processStopMessage(stopMessage, coordinationEpoch);
		processOutOfContextStopMessages(stopMessage.getReg());
	}

	/**
	 * Only the lookup is done under the lock, and an unknown epoch drops the message. The
	 * payload's requests are added even when there are none, then the sender is counted twice:
	 * first as a request vote, where a true result makes this replica support the synchronization,
	 * then as an initiation vote, where a true result runs synchronize. Support comes first, so
	 * the own initiation vote added there is already counted when the sender's is checked.
	 */
	protected void processStopMessage(LCMessage stopMessage, int coordinationEpoch) {
		GroupSynchronization groupSynchronization = null;
		groupSynchronizationLock.lock();
		try {
			groupSynchronization = groupSynchronizations.get(coordinationEpoch);
		} finally {
			groupSynchronizationLock.unlock();
		}

		if(groupSynchronization == null) {
			logger.warn("No ongoing group synchronization for coordintaion epoch {} found!",
					coordinationEpoch
			);
			return;
		}

		// Add stopped requests
		TOMMessage[] stoppedRequests = deserializeStopPayload(stopMessage.getPayload());
		groupSynchronization.addStoppedRequests(stoppedRequests);

		NodeIdentifier sender = node(stopMessage.getSender());
		// Achieve quorum of synchronization requests
		if(groupSynchronization.getSynchronizationRequests().addValue(sender, sender)) {
			supportSynchronization(groupSynchronization);
		}

		// Achieve quorum of synchronization initiations
		if(groupSynchronization.getSynchronizationInitiations().addValue(sender, sender)) {
			// If certificate for synchronization is reached, execute trusted synchronization
			synchronize(groupSynchronization);
		}
	}

	/**
	 * Joins a synchronization started by others: initiates it once, hands all stopped requests to
	 * the request receiver, counts its own initiation vote and broadcasts its own STOP listing the
	 * stopped and timed-out requests it holds.
	 */
	protected void supportSynchronization(GroupSynchronization groupSynchronization) {
		if(!groupSynchronization.isInitiated()) {
			groupSynchronizationReceiver.initiateGroupSynchronization(groupSynchronization);
			groupSynchronization.initiate();
		}
		logger.warn("Supporting group synchronization. "
						+ "Advancing from coordination epoch {} to epoch {}."
						+ "Sending STOP messages together with all stopped messages I received.",
				lastCoordinationEpoch.get(), nextCoordinationEpoch.get()
		);

		addStoppedRequestsToClientManager(groupSynchronization);

		// The own STOP counts towards the initiation quorum, as in initiateSynchronization
		groupSynchronization.getSynchronizationInitiations().addValue(self, self);

		// Support synchronization (only send STOP)
		sendStopMessage(groupSynchronization.getCoordinationEpoch(), groupSynchronization.getStoppedAndTimedOutRequests());
	}

	/**
	 * Process all out of context STOP messages that correspond to the currently ongoing synchronization for the given
	 * coordination epoch.
	 *
	 * @param coordinationEpoch Coordination epoch that is currently synchronized
	 */
	protected void processOutOfContextStopMessages(int coordinationEpoch) {
		// message type 3 = STOP
		for(LCMessage outOfContextMessage : getOutOfContextMessage(coordinationEpoch, 3, "STOP")) {
			// getOutOfContextMessage takes the returned STOPs out of the buffer, so each buffered
			// STOP is replayed at most once.
			processStopMessage(outOfContextMessage, coordinationEpoch);
		}
	}

	/**
	 * Installs the epoch and hands this replica's state to the new coordinator; with no decision
	 * and no running consensus it still sends or records placeholder data.
	 */
	protected void synchronize(GroupSynchronization groupSynchronization) {
		int coordinationEpoch = groupSynchronization.getCoordinationEpoch();
		// Example: with last 2 and next 3 both become 3, so STOPDATA and SYNC for epoch 3 become
		// timely here; the group manager then picks the coordinator for the new epoch.
		lastCoordinationEpoch.set(nextCoordinationEpoch.get());

		groupManager.nextCoordination(coordinationEpoch);
		NodeIdentifier coordinator = groupManager.getCurrentView().getCoordinator();
		logger.debug("Determined {} as the next coordinator to finish the coordination in epoch {}.", coordinator, coordinationEpoch);

		// Collect last decision
		FlexibleDecision lastDecision = null;
		// Collect current consensus state
		SignedObject signedConsensusData = null;

		// -1 means no consensus has been decided yet; in that case, and when the last decided
		// consensus lacks a usable decision, an empty FlexibleDecision owned by this replica is
		// used instead.
		if(executionManager.getLastDecidedConsensusInstance() > -1) {
			lastDecision = getLastDecisionFromConsensus(getLastDecidedConsensus());
		} else { // no decisions, yet
			lastDecision = new FlexibleDecision(self);
		}

		// there is at least one executing consensus, we must increment the epochs here!
		if(executionManager.getCurrentlyExecutingConsensusInstance() > -1) {
			// The running consensus is moved to an epoch numbered like the coordination epoch
			// before its state is signed, so the signed ConsensusState names that epoch.
			FlexibleConsensus currentConsensus = getCurrentConsensus();
			advanceCurrentConsensus(currentConsensus, coordinationEpoch);
			try {
				signedConsensusData = getSignedConsensusDataForCurrentConsensus(currentConsensus, coordinationEpoch);
			} catch(InvalidKeyException | SignatureException | IOException cause) {
				logger.error("Could not sign consensus data of consensus {}!", currentConsensus);
			}
		} else {
			try {
				// No consensus is running, so a placeholder state with instance -1 is signed.
				signedConsensusData = getSignedConsensusDataForNoConsensus();
			} catch(InvalidKeyException | SignatureException | IOException cause) {
				logger.error("Could not sign consensus data for no consensus!");
			}
		}

		// Non-coordinators send STOPDATA to the coordinator and then replay any SYNC already
		// buffered for this epoch. The coordinator records its own data directly and either
		// reaches both quorums and calls tryCatchUp, or replays buffered STOPDATA, which can
		// complete them.
		if(!coordinator.equals(self)) {
			logger.info("{} is the coordinator for the next coordination epoch {}. Preparing sync message.", coordinator, coordinationEpoch);
			// Send last registered state
			communication.send(coordinator, createStopDataMessage(coordinationEpoch, lastDecision, signedConsensusData));
			// Now wait for the coordinator's SYNC message to continue

			// Process all out of context SYNC messages that could have been delivered while within the following barrier
			processOutOfContextSyncMessages(groupSynchronization);
		} else {
			logger.info("I am the coordinator for the next coordination epoch {}. Preparing sync message.", coordinationEpoch);

			// Both results must be true together; the own entries go into the same collections
			// that processStopDataMessage fills from other replicas.
			boolean decisionQuorumReached = groupSynchronization.addLastDecision(self, lastDecision);
			boolean consensusStateQuorumReached = groupSynchronization.getConsensusStates().addValue(self, signedConsensusData);

			if(decisionQuorumReached && consensusStateQuorumReached) {
				tryCatchUp(groupSynchronization);
			} else {
				// Check if any of our out of context STOPDATA messages are relevant now
				processOutOfContextStopDataMessage(coordinationEpoch);
			}
		}
	}

	/**
	 * Returns the consensus of the last decided instance only when its decision epoch, decision
	 * and decision value all exist; otherwise it logs which of these is missing and returns null,
	 * and with no decided instance it returns null without logging.
	 */
	protected FlexibleConsensus getLastDecidedConsensus() {
		FlexibleConsensus lastDecidedConsensus = null;
		int lastDecidedConsensusInstance = executionManager.getLastDecidedConsensusInstance();
		if(lastDecidedConsensusInstance > -1) {
			lastDecidedConsensus = executionManager.getConsensus(lastDecidedConsensusInstance);
		}

		if(lastDecidedConsensus != null
				&& lastDecidedConsensus.getDecisionEpoch() != null
				&& lastDecidedConsensus.getDecisionEpoch().getDecision() != null
				&& lastDecidedConsensus.getDecisionEpoch().getDecision().getValue() != null) {
			return lastDecidedConsensus;
		} else {
			if(lastDecidedConsensusInstance > -1) {
				if(lastDecidedConsensus == null) {
					logger.warn("No consensus for last decision instance {}.", lastDecidedConsensusInstance);
				} else if(lastDecidedConsensus.getDecisionEpoch() == null) {
					logger.warn("No epoch for last decided consensus {}.", lastDecidedConsensus);
				} else {
					logger.warn("No proposal in epoch {} for last decided consensus {}.",
							lastDecidedConsensus.getDecisionEpoch(), lastDecidedConsensus
					);
				}
			}
			return null;
		}
	}

	/**
	 * Falls back to an empty decision owned by this replica when there is no consensus or it is
	 * not decided.
	 */
	protected FlexibleDecision getLastDecisionFromConsensus(FlexibleConsensus lastDecidedConsensus) {
		if(lastDecidedConsensus != null && lastDecidedConsensus.isDecided()) {
			return lastDecidedConsensus.getDecision();
		} else {
			return new FlexibleDecision(self);
		}
	}

	/**
	 * Uses the executing instance, or the one after the last decided when nothing executes;
	 * synchronize calls it only while an instance is executing.
	 */
	protected FlexibleConsensus getCurrentConsensus() {
		FlexibleConsensus currentConsensus = null;
		int currentConsensusInstance = executionManager.getCurrentlyExecutingConsensusInstance();
		if(currentConsensusInstance > -1) {
			currentConsensus = executionManager.getConsensus(currentConsensusInstance);
		} else {
			currentConsensus = executionManager.getConsensus(executionManager.getLastDecidedConsensusInstance() + 1);
		}
		return currentConsensus;
	}

	/**
	 * Signs what this replica knows of the consensus: the quorum-written value, or timestamp 0
	 * with an empty value when none exists, plus the write set, the consensus id and the new
	 * coordination epoch.
	 */
	protected SignedObject getSignedConsensusDataForCurrentConsensus(Consensus consensus, int coordinationEpoch) throws InvalidKeyException, SignatureException, IOException {
		TimestampValuePair writtenProposal;
		if(consensus.getQuorumWrites() != null) {
			writtenProposal = consensus.getQuorumWrites();
		} else {
			writtenProposal = new TimestampValuePair(0, new byte[0]);
		}
		Set<TimestampValuePair> writeSet = consensus.getWriteSet();
		ConsensusState currentConsensusState = new ConsensusState(self, consensus.getId(), coordinationEpoch, writtenProposal, writeSet);
		return signer.signObject(privateKey, currentConsensusState);
	}

	/**
	 * Signed placeholder for no running consensus, with instance and epoch -1, no written value
	 * and an empty write set.
	 */
	protected SignedObject getSignedConsensusDataForNoConsensus() throws InvalidKeyException, SignatureException, IOException {
		ConsensusState currentConsensusState = new ConsensusState(self, -1, -1, null, Collections.emptySet());
		return signer.signObject(privateKey, currentConsensusState);
	}

	/**
	 * The payload is ConsensusData's byte form, read back by ConsensusData.fromBytes in
	 * processStopDataMessage.
	 */
	protected LCMessage createStopDataMessage(
			int coordinationEpoch, FlexibleDecision lastDecision, SignedObject signedConsensusData) {
		// message type 4 = STOPDATA
		return new LCMessage(self.getIdentifier(),
				4,
				coordinationEpoch,
				new ConsensusData(lastDecision, signedConsensusData).getBytes()
		);
	}

	/**
	 * STOPDATA is processed only by the coordinator of the current view and only for the installed
	 * epoch. One arriving before the coordinator has run synchronize carries a higher epoch and is
	 * buffered until synchronize replays it. With last 3, a STOPDATA for 3 at a non-coordinator is
	 * dropped, one for 4 is buffered.
	 */
	protected void handleStopDataMessage(LCMessage message) {
		logger.info("Received STOPDATA message {} from {}. Coordination epoch: last:{}, next:{}, message: {}",
				message, message.getSender(), lastCoordinationEpoch.get(), nextCoordinationEpoch.get(), message.getReg()
		);
		if(message.getReg() == lastCoordinationEpoch.get() && groupManager.getCurrentView().getCoordinator().equals(self)) {
			logger.info("Message is timely and can be processed.");
			processStopDataMessage(message, message.getReg());
		} else if(message.getReg() > lastCoordinationEpoch.get()) {
			logger.info("Message is ahead of current synchronization and will be stored.");
			addOutOfContextMessage(message);
		} else {
			logger.warn("Message is old and will be discarded.");
		}
	}

	/**
	 * Gives the running consensus an epoch whose timestamp equals the coordination epoch.
	 */
	protected void advanceCurrentConsensus(FlexibleConsensus currentConsensus, int coordinationEpoch) {
		logger.debug("Incrementing epoch of current consensus {} to {}.", currentConsensus.getInstance(), coordinationEpoch);
		currentConsensus.createGivenEpoch(coordinationEpoch, groupManager);
	}

	/**
	 * Process all out of context STOPDATA messages that correspond to the currently ongoing synchronization for the given
	 * coordination epoch.
	 *
	 * @param coordinationEpoch Coordination epoch that is currently synchronized
	 */
	protected void processOutOfContextStopDataMessage(int coordinationEpoch) {
		// message type 4 = STOPDATA
		for(LCMessage outOfContextMessage : getOutOfContextMessage(coordinationEpoch, 4, "STOPDATA")) {
			processStopDataMessage(outOfContextMessage, coordinationEpoch);
		}
	}

	/**
	 * Adds the sender's last decision and signed consensus state; once both calls return true the
	 * coordinator tries to catch up, otherwise it waits for more STOPDATA. Only the lookup is
	 * guarded by the lock, and an unknown epoch drops the message.
	 */
	protected void processStopDataMessage(LCMessage message, int coordinationEpoch) {
		logger.debug("Processing stop data message {} for coordination epoch {}.", message, coordinationEpoch);
		GroupSynchronization groupSynchronization = null;
		groupSynchronizationLock.lock();
		try {
			groupSynchronization = groupSynchronizations.get(coordinationEpoch);
		} finally {
			groupSynchronizationLock.unlock();
		}

		if(groupSynchronization == null) {
			logger.warn("No ongoing group synchronization for coordintaion epoch {} found!",
					coordinationEpoch
			);
			return;
		}

		// Add last decision and consensus data
		ConsensusData consensusState = ConsensusData.fromBytes(message.getPayload());
		boolean decisionQuorumReached = groupSynchronization.addLastDecision(
				node(message.getSender()), consensusState.getLastDecision());
		boolean consensusStateQuorumReached = groupSynchronization.getConsensusStates().addValue(
				node(message.getSender()), consensusState.getSignedConsensusState());

		// Collected quorum of state and decision, try to compensate
		if(decisionQuorumReached && consensusStateQuorumReached) {
			logger.info("Collected {} consensus states ({} required) for coordination epoch {}. Trying to catch up...",
					groupSynchronization.getConsensusStates().getValueCount(),
					groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum(),
					coordinationEpoch
			);
			tryCatchUp(groupSynchronization);
		} else {
			logger.info("Could not yet collect required {} consensus states for coordination epoch {}.",
					groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum(), coordinationEpoch
			);
		}
	}

	/**
	 * A SYNC is processed when its epoch equals both counters. It is also processed when it is for
	 * the installed epoch while the next epoch is already prepared, provided that newer
	 * synchronization holds no stopped requests yet. Example: last 3, next 3, epoch 3 is
	 * processed; last 3, next 4 and no stopped requests for 4, epoch 3 is processed; with stopped
	 * requests it is dropped. Higher epochs are buffered, all others dropped.
	 */
	protected void handleSyncMessage(LCMessage message) {
		logger.info("Received SYNC message {} from {}. Coordination epoch: last:{}, next:{}, message: {}",
				message, message.getSender(), lastCoordinationEpoch.get(), nextCoordinationEpoch.get(), message.getReg()
		);
		boolean isTimelySyncMessage = message.getReg() == lastCoordinationEpoch.get() && message.getReg() == nextCoordinationEpoch.get();
		boolean isLateSyncMessage = message.getReg() == lastCoordinationEpoch.get() && message.getReg() == nextCoordinationEpoch.get() - 1;
		boolean sentStopDataMessage =  groupSynchronizations.get(nextCoordinationEpoch.get()) != null && groupSynchronizations.get(nextCoordinationEpoch.get()).getStoppedRequests().size() > 0;
		if(isTimelySyncMessage) {
			logger.info("Message is timely and can be processed.");
			processSyncMessage(message, message.getReg());
		} else if(isLateSyncMessage && !sentStopDataMessage) {
			logger.info("Message is for old coordination epoch, but the STOPDATA was not yet sent!");
			processSyncMessage(message, message.getReg());
		} else if(message.getReg() > lastCoordinationEpoch.get()) {
			logger.info("Message is ahead of current synchronization and will be stored.");
			addOutOfContextMessage(message);
		} else {
			logger.warn("Message is old and will be discarded.");
		}
	}

	/**
	 * Applies a SYNC from the coordinator: stores its consensus synchronization and the signed
	 * states it carries, then checks that the next instance is sound and, in BFT groups, that the
	 * last decision's proof is valid. Finalise runs only if these hold; otherwise only an error is
	 * logged and the synchronization stays registered.
	 */
	protected void processSyncMessage(LCMessage message, int coordinationEpoch) {
		GroupSynchronization groupSynchronization = null;
		groupSynchronizationLock.lock();
		try {
			groupSynchronization = groupSynchronizations.get(coordinationEpoch);
		} finally {
			groupSynchronizationLock.unlock();
		}

		if(groupSynchronization == null) {
			logger.warn("No ongoing group synchronization for coordintaion epoch {} found!",
					coordinationEpoch
			);
			return;
		}

		// Add synchronization data
		ConsensusStateSynchronization consensusSynchronization = null;
		try {
			// A SYNC that cannot be deserialized is logged and dropped.
			consensusSynchronization = ConsensusStateSynchronization.fromSynchronizationMessage(message);
		} catch(ClassNotFoundException | IOException cause) {
			logger.error("Could not deserialize consensus synchronization from synchronization message!", cause);
			return;
		}
		groupSynchronization.setConsensusSynchronization(consensusSynchronization);
		groupSynchronization.addConsensusStatesFromConsensusSynchronization(consensusSynchronization.getSignedConsensusStates());

		// Verify decision, consensus and group synchronization
		int certificateQuorum = groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum();
		logger.debug("Requiring {} valid proof messages.", certificateQuorum);
		// The proof quorum is the current view's majority quorum unless the group manager still
		// has a last view, whose majority quorum is used instead.
		if(groupManager.getLastView() != null) {
			certificateQuorum = groupManager.getLastView().getFaultTolerance().getMajorityQuorum();
			logger.debug("Overwrote to {} valid proof messages.", certificateQuorum);
		}

		// Verification uses a new digester and signer built from the security configuration
		// together with the configured key loader.
		boolean isProofForLastDecisionValid = consensusSynchronization.getLastDecidedConsensus().isValid(
				groupManager.getConfiguration().getSecurityConfiguration().createDigester(),
				groupManager.getConfiguration().getSecurityConfiguration().createSignerVerifier(),
				groupManager.getConfiguration().getKeyLoader(),
				certificateQuorum
		);
		boolean isSound = groupSynchronization.isSound(consensusSynchronization.getNextConsensusInstance());

		// If bound quorum can be achieved, finalize synchronization
		if(isSound && (!groupManager.getConfiguration().getGroupConfiguration().isBFT() || isProofForLastDecisionValid)) {
			finalise(groupSynchronization, consensusSynchronization, false);

		} else {

			if(groupSynchronization.isSound(consensusSynchronization.getNextConsensusInstance())) {
				logger.error("Cannot finalized group synchronization {} for consensus {}!"
								+ " Proposal value is not sound!",
						groupSynchronization.getCoordinationEpoch(), groupSynchronization.getNextConsensusInstance()
				);

			} else if(isProofForLastDecisionValid) {
				logger.error("Cannot finalized group synchronization {} for consensus {}!"
								+ " Synchronized last decision is not valid!",
						groupSynchronization.getCoordinationEpoch(), groupSynchronization.getNextConsensusInstance()
				);

			} else {
				logger.error("Cannot finalized group synchronization {} for consensus {}!"
								+ " Synchronized consensus value is not sound!",
						groupSynchronization.getCoordinationEpoch(), groupSynchronization.getNextConsensusInstance()
				);
			}
		}
	}

	/**
	 * Every buffered SYNC for the epoch is taken out of the buffer, but only those sent by the
	 * current view's coordinator are processed; the rest are discarded.
	 */
	protected void processOutOfContextSyncMessages(GroupSynchronization groupSynchronization) {
		//Process all out of context messages only if they are sent by the new coordinator
		// message type 5 = SYNC
		for(LCMessage syncMessage : getOutOfContextMessage(groupSynchronization.getCoordinationEpoch(), 5, "SYNC")) {
			if(node(syncMessage.getSender()).equals(groupManager.getCurrentView().getCoordinator()))
				processSyncMessage(syncMessage, groupSynchronization.getCoordinationEpoch());
		}
	}

	/**
	 * Coordinator step: the next instance is the agreed last decision's instance plus one, so a
	 * last decision of 7 makes 8 the instance checked and later proposed. Only when the collected
	 * data is sound for it is a ConsensusStateSynchronization built from that decision, the
	 * combined signed states and a fresh proposal from the execution manager, broadcast as SYNC
	 * and finalised here as coordinator. When it is not sound, nothing is sent.
	 */
	protected void tryCatchUp(GroupSynchronization groupSynchronization) {
		logger.debug("Trying to catch up.");
		FlexibleDecision lastDecidedConsensus = groupSynchronization.getLastDecision();
		int nextConsensusInstance = lastDecidedConsensus.getConsensusInstance() + 1;
		if(groupSynchronization.isSound(nextConsensusInstance)) {
			logger.debug("Group synchronization data is sound!");
			ConsensusStateSynchronization consensusSynchronization = new ConsensusStateSynchronization(lastDecidedConsensus,
					groupSynchronization.getConsensusStates().getResult(), executionManager.createProposal()
			);

			groupSynchronization.setConsensusSynchronization(consensusSynchronization);
			byte[] payload = null;
			try {
				payload = consensusSynchronization.getBytes();
			} catch(IOException cause) {
				logger.error("Could not serialize message", cause);
			}

			logger.info("Sending SYNC message for coordination epoch {}.", groupSynchronization.getCoordinationEpoch());
			// message type 5 = SYNC
			LCMessage sync = new LCMessage(self.getIdentifier(),
					5, groupSynchronization.getCoordinationEpoch(), payload);
			communication.send(groupManager.getReceiverList(sync), sync);

			// Coordinator finalizes / installs synchronization immediately
			finalise(groupSynchronization, consensusSynchronization, true);
		}
	}

	/**
	 * Called once state transfer has finished; temporaryConsensusData must have been set by a
	 * finalise that deferred. It gives the consensus of the received last decision an empty epoch,
	 * records that decision's proposal and reruns finalise with the stored data and coordinator
	 * flag.
	 */
	@Override
	public void resumePausedGroupSynchronization() {
		FlexibleDecision receivedLastDecision = temporaryConsensusData.getConsensusSynchronization().getLastDecidedConsensus();
		FlexibleConsensus currentConsensus = executionManager.getConsensus(receivedLastDecision.getConsensusInstance());
		if(currentConsensus.getEpoch() == null) {
			currentConsensus.createNextEpoch(groupManager);
		} else {
			currentConsensus.getEpoch().clear();
		}
		currentConsensus.proposed(receivedLastDecision.getProposal(), false);
		finalise(temporaryConsensusData.getGroupSynchronization(), temporaryConsensusData.getConsensusSynchronization(), temporaryConsensusData.isCoordinator());
	}

	/**
	 * Installs the outcome of a synchronization. A replica more than one instance behind the
	 * agreed last decision defers; otherwise the decision is installed, a value is chosen for the
	 * next instance, synchronization state up to the epoch is cleared and the value is proposed in
	 * the coordination epoch before the receiver is told the synchronization finished.
	 */
	protected void finalise(GroupSynchronization groupSynchronization,
	                        ConsensusStateSynchronization consensusSynchronization, boolean isCoordinator) {
		// Find next consensus instance to prepare for
		int synchronizedLastDecidedConsensusInstance = consensusSynchronization.getLastDecidedConsensus().getConsensusInstance();
		int nextConsensusInstance = synchronizedLastDecidedConsensusInstance + 1;

		logger.debug("Finalize consensus synchronization for coordination epoch {} and next consensus instance {}.",
				groupSynchronization.getCoordinationEpoch(), nextConsensusInstance);

		// Example: locally decided up to 5 with an agreed last decision of 8 gives 6 < 8, so state
		// is fetched up to 8; locally at 7 gives 8 < 8, which is false, and finalisation
		// continues.
		if(executionManager.getLastDecidedConsensusInstance() + 1 < synchronizedLastDecidedConsensusInstance) {
			logger.info("Replica is delayed and must execute state synchronization! "
							+ "Next consensus is #{} but replica {} is still at #{}.",
					nextConsensusInstance, self,
					executionManager.getLastDecidedConsensusInstance()
			);
			// Keep the synchronization data to resume after the state synchronization
			temporaryConsensusData = new TemporaryConsensusData(groupSynchronization, consensusSynchronization, isCoordinator);
			// Before waiting, a PROPOSE for the next instance in epoch 0 with the coordinator's
			// proposed value is queued among the stopped messages, and state is requested up to
			// the agreed last decided instance.
			executionManager.getStoppedMsgs().add(messageFactory.createPropose(
					nextConsensusInstance,
					0,
					consensusSynchronization.nextProposal.getValue()));
			stateSynchronizationTrigger.requestServiceState(synchronizedLastDecidedConsensusInstance);
			return;
		}

		// install the decided consensus from last consensus, if it exists
		logger.debug("Installing the synchronized last decision in the execution manager.");
		if(consensusSynchronization.getLastDecidedConsensus() != null) {
			logger.debug("Installing proof for the synchronized last decision, {}.", consensusSynchronization.getLastDecidedConsensus());
			executionManager.installDecidedConsensus(consensusSynchronization.getLastDecidedConsensus());
		} else {
			logger.warn("There was no decision in synchronized consensus ({}), preparing next proposal for next consensus instance {}."
			, consensusSynchronization.getLastDecidedConsensus(), nextConsensusInstance);
		}

		// install accept of synchronized next proposal for next consensus

		int coordinationEpoch = groupSynchronization.getCoordinationEpoch();

		// A value that may already be decided takes precedence. Only when none is bound and the
		// instance is unbound is the coordinator's new proposal used; a null bound value for an
		// instance that is not unbound ends finalisation with an error, leaving the
		// synchronization registered and the receiver unnotified.
		byte[] boundValue = groupSynchronization.getBoundValue(nextConsensusInstance);
		if(boundValue == null && groupSynchronization.isUnbound(nextConsensusInstance)) {
			logger.debug("Did not found a value that might have already been decided");
			boundValue = consensusSynchronization.getNextProposal().getValue();
		} else {
			logger.debug("Found a value that might have been decided");
		}

		if(boundValue == null) {
			// Nothing to write and accept
			logger.error("Sync phase failed for coordinationEpoch {}!",coordinationEpoch);
			return;
		}

		logger.debug("Resuming normal phase");

		//Cancel possibly scheduled stop timeouts
		timeoutManager.cancelScheduledStopMessageUpTo(coordinationEpoch);

		// Clean up finished synchronization states
		clearGroupSynchronizationsUpTo(coordinationEpoch);
		// After the epoch's scheduled STOPs are cancelled and its synchronizations cleared, the
		// deferred data is dropped as well.
		temporaryConsensusData = null;

		// Install next proposal
		installNextProposal(nextConsensusInstance, boundValue, coordinationEpoch);

		// Resume normal processing
		groupSynchronizationReceiver.finishGroupSynchronization(groupSynchronization);
	}

	/**
	 * Makes the consensus of the next instance propose the value in an epoch whose timestamp
	 * equals the coordination epoch. With an existing next epoch at 1 and coordination epoch 3,
	 * epoch 3 is created and taken as the last epoch; an epoch already at 3 is cleared and reused;
	 * in any other case epoch 3 is created.
	 */
	protected void installNextProposal(int nextConsensusInstance, byte[] nextProposal, int coordinationEpoch) {
		FlexibleConsensus consensus = executionManager.getConsensus(nextConsensusInstance);
		ConsensusEpoch epoch = consensus.getOrCreateNextEpoch(groupManager);
		if(coordinationEpoch > epoch.getTimestamp()) {
			logger.debug("Updating next consensus epoch after SYNC from {} to {}.", epoch.getTimestamp(), coordinationEpoch);
			consensus.createGivenEpoch(coordinationEpoch, groupManager);
			epoch = consensus.getLastEpoch();
		}
		if(epoch != null && epoch.getTimestamp() == coordinationEpoch) {
			epoch.clear();
		} else {
			epoch = consensus.createGivenEpoch(coordinationEpoch, groupManager);
		}

		consensus.removeWritten(nextProposal);
		consensus.addWritten(nextProposal);

		Proposal proposal = null;
		try {
			// When no Proposal can be built from the value, an unchecked exception aborts
			// finalisation.
			proposal = new Proposal(nextProposal, groupManager);
		} catch (CheckedJallaVexException cause) {
			throw new UncheckedJallaVexException("Could not install next proposal!", cause);
		}

		epoch.getConsensus().proposed(proposal, false);

		// BFT groups restart from the WRITE step, recording and broadcasting this replica's WRITE
		// for the value's digest; other groups go straight to ACCEPT and also set the quorum
		// writes to that digest, so a later signed ConsensusState carries it.
		if(groupManager.getConfiguration().getGroupConfiguration().isBFT()) {
			epoch.setWrite(self.getIdentifier(), proposal.getValueDigest());
			logger.info("Sending WRITE message for consensus {}, epoch {} and value {}.",
					nextConsensusInstance, epoch.getTimestamp(), ByteUtils.encodeBase64(proposal.getValueDigest())
			);
			ConsensusMessage write = messageFactory.createWrite(nextConsensusInstance, epoch.getTimestamp(), proposal.getValueDigest());
			communication.send(groupManager.getReceiverList(write), write);
			epoch.writeSent();
		}
		else {
			epoch.setAccept(self.getIdentifier(), proposal.getValueDigest());
			logger.debug("Set write quorum for consensus {} to epoch {} and value {}.",
					nextConsensusInstance, epoch.getTimestamp(), ByteUtils.encodeBase64(proposal.getValueDigest())
			);
			epoch.getConsensus().setQuorumWrites(proposal.getValueDigest());
			logger.info("Sending ACCEPT message for consensus {}, epoch {} and value {}.",
					nextConsensusInstance, epoch.getTimestamp(), ByteUtils.encodeBase64(proposal.getValueDigest())
			);
			ConsensusMessage accept = messageFactory.createAccept(nextConsensusInstance, epoch.getTimestamp(),
					proposal.getValueDigest());
			communication.send(groupManager.getReceiverList(accept), accept);
			epoch.acceptSent();
		}
	}

	/**
	 * Rebuilds a decided instance from the decision's proof: the proposal is recorded, each proof
	 * message is added to the epoch it names, ACCEPT and WRITE messages also record their sender's
	 * vote, and the epoch is decided. A null proof counts as empty; then nothing is decided and
	 * only a log line is written.
	 */
	protected void installLastDecision(FlexibleDecision lastDecision) {
		FlexibleConsensus consensus = executionManager.getConsensus(lastDecision.getConsensusInstance());
		consensus.proposed(lastDecision.getProposal(), false);

		ConsensusEpoch epoch = null;
		Set<ConsensusMessage> consensusMessages = lastDecision.getProof();
		if(consensusMessages == null) {
			consensusMessages = new HashSet<>();
		}
		for(ConsensusMessage consensusMessage : consensusMessages) {
			if(epoch == null) {
				epoch = consensus.getEpoch(consensusMessage.getEpoch(), true, groupManager);
			}

			// The epoch is taken from the first proof message and switched whenever a later
			// message names another epoch, so the epoch decided is the one of the last message.
			if(epoch.getTimestamp() != consensusMessage.getEpoch()) {
				logger.warn("Strange... proof of last decided consensus contains messages from more than just one epoch");
				epoch = consensus.getEpoch(consensusMessage.getEpoch(), true, groupManager);
			}
			epoch.addToProof(consensusMessage);
			if(consensusMessage.getType() == MessageFactory.ACCEPT) {
				epoch.setAccept(consensusMessage.getSender(), consensusMessage.getValue());
			} else if(consensusMessage.getType() == MessageFactory.WRITE) {
				epoch.setWrite(consensusMessage.getSender(), consensusMessage.getValue());
			}
		}
		if(epoch != null) {
			logger.info("Installed proof of last decided consensus " + lastDecision.getConsensusInstance());
			// decide(true) is used only when the instance is exactly the next one this replica has
			// not decided, for example last decided 6 and a proof for 7; any other instance gets
			// decide(false).
			if(executionManager.getLastDecidedConsensusInstance() + 1 == lastDecision.getConsensusInstance()) {
				logger.info("Replica {} has not yed decided consensus {}, its last decedide consensus is {}.", self,
						lastDecision.getConsensusInstance(), executionManager.getLastDecidedConsensusInstance());
				epoch.decide(true);
			} else { // normal operation
				epoch.decide(false);
			}
		} else {
			logger.info("Replica {} did not install any proof for consensus {}, its last decedided consensus is {}.",
					self, lastDecision.getConsensusInstance(), executionManager.getLastDecidedConsensusInstance());
		}
	}

	/**
	 * Keeps a message whose epoch is ahead of this replica in a set per epoch, created on first
	 * use; this method does not take groupSynchronizationLock.
	 */
	protected void addOutOfContextMessage(LCMessage message) {
		Set<LCMessage> messagesOfEpoch = outOfContextMessages.get(message.getReg());
		if(messagesOfEpoch == null) {
			messagesOfEpoch = new HashSet<>();
			outOfContextMessages.put(message.getReg(), messagesOfEpoch);
		}
		messagesOfEpoch.add(message);
	}

	/**
	 * Takes every buffered message of the given type and epoch out of the buffer and returns them,
	 * leaving messages of other types in place. The result is empty when nothing matches, and the
	 * name only labels the log output.
	 */
	protected Set<LCMessage> getOutOfContextMessage(int coordinationEpoch, int type, String name) {
		Set<LCMessage> result = new HashSet<>();
		Set<LCMessage> messagesOfEpoch = null;
		if(outOfContextMessages.containsKey(coordinationEpoch)) {
			messagesOfEpoch = outOfContextMessages.get(coordinationEpoch);
			for(LCMessage message : messagesOfEpoch) {
				if(message.getType() == type) result.add(message);
			}
			messagesOfEpoch.removeAll(result);
			if(logger.isDebugEnabled())
				if(result.size() > 0) logger.debug("Found {} out of context {} messages to process in coordination epoch {}.",
						result.size(), name, coordinationEpoch);
				else logger.debug("No further out of context {} messages to process for coordination epoch {}.", name, coordinationEpoch);
		} else if(logger.isDebugEnabled()) {
			logger.debug("No further out of context {} messages to process for coordination epoch {}.", name, coordinationEpoch);
		}
		return result;
	}

	/**
	 * Reads the layout written by createStopMessage. The stream resolves only the byte array
	 * class, and any other class in the payload raises InvalidClassException. Every read or class
	 * failure is logged and, like a payload flagged as having no requests, yields an empty array,
	 * so the sender's STOP still counts as a vote.
	 */
	protected TOMMessage[] deserializeStopPayload(byte[] playload) {
		try (
				ByteArrayInputStream bis = new ByteArrayInputStream(playload);
				ObjectInputStream ois = new ObjectInputStream(bis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if(!byte[].class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in STOP message payload");
						}
						return super.resolveClass(desc);
					}
				}) {
			boolean hasRequests = ois.readBoolean();
			if(hasRequests) {
				byte[] rawRequests = (byte[]) ois.readObject();
				BatchReader batchReader = new BatchReader(
						rawRequests,
						groupManager.getConfiguration().getSecurityConfiguration().getUseSignatures() == 1
				);
				return batchReader.deserialiseRequests(groupManager);
			}
		} catch(IOException | ClassNotFoundException cause) {
			logger.error("Could not deserialize requests from STOPcauseessage.", cause);
		}
		return new TOMMessage[0];
	}

	/**
	 * Passes every stopped request this synchronization holds to the request receiver through
	 * requestReceived.
	 */
	protected void addStoppedRequestsToClientManager(GroupSynchronization groupSynchronization) {
		logger.debug("Adding {} stopped request to the client manager.", groupSynchronization.getStoppedRequests().size());
		for(TOMMessage stoppedClientMessage : groupSynchronization.getStoppedRequests()) {
			tomRequestReceiver.requestReceived(stoppedClientMessage);
		}
	}

	@Override
	@Deprecated
	public void removeSTOPretransmissions(int coordinationEpoch) {
		timeoutManager.cancelScheduledStopMessageUpTo(coordinationEpoch);
	}

	@Override
	public void handleSynchronizationMessage(LCMessage message) {
		followEstablishedView();
		switch(message.getType()) {
			case 3: // STOP
				handleStopMessage(message);
				break;
			case 4: // STOPDATA
				handleStopDataMessage(message);
				break;
			case 5: // SYNC
				handleSyncMessage(message);
				break;
			default:
				logger.warn("Received unknown message {}!", message);
				break;
		}
	}

	@Override
	public boolean isGroupSynchronizationOngoing() {
		groupSynchronizationLock.lock();
		try {
			return latestGroupSynchronization != null && latestGroupSynchronization.isInitiated();
		} finally {
			groupSynchronizationLock.unlock();
		}
	}

	@Override
	public void forwardTimedOutMessage(TOMMessage timedOutMessage) {
		// Forward the request to the coordinator if it is active
		NodeIdentifier coordinator = groupManager.getCurrentView().getCoordinator();
		if(groupManager.getCurrentView().isActive(coordinator)) {
			logger.debug("Forwarding request {} to leader replica {}.", timedOutMessage, coordinator);
			communication.send(coordinator, new ForwardedMessage(self.getIdentifier(), timedOutMessage));
		}
	}



	/**
	 * These three interface methods throw UnsupportedOperationException on every call.
	 */
	@Override
	@Deprecated
	public FlexibleLeaderChangeManager getLCManager() {
		throw new UnsupportedOperationException("Deprecated!");
	}

	@Override
	@Deprecated
	public void deliverTimedOutMessageAndStartSynchronization(List<TOMMessage> timedOutRequests) {
		throw new UnsupportedOperationException("Deprecated!");
	}

	@Override
	@Deprecated
	public void resumeLC() {
		throw new UnsupportedOperationException("Deprecated!");
	}


	@Override
	public int getCoordinationEpoch() {
		return lastCoordinationEpoch.get();
	}

	@Override
	public void cancelScheduledStopMessage(int coordinationEpoch) {
		timeoutManager.cancelScheduledStopMessageUpTo(coordinationEpoch);
	}

	/**
	 * Jumps directly to the epoch: both counters take it, its scheduled STOP is cancelled, and all
	 * synchronizations and buffered messages up to it are dropped; followEstablishedView uses this
	 * to follow a view.
	 */
	@Override
	public void setCoordinationEpoch(int coordinationEpoch) {
		this.lastCoordinationEpoch.set(coordinationEpoch);
		this.nextCoordinationEpoch.set(coordinationEpoch);
		this.timeoutManager.cancelScheduledStopMessage(coordinationEpoch);
		clearGroupSynchronizationsUpTo(coordinationEpoch);
		clearOutOfContextMessagesUpTo(coordinationEpoch);
	}


}
