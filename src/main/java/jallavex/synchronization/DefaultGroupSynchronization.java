/*
 * Collects what replicas report while a new coordinator takes over, and decides whether a value
 * from an earlier epoch must be kept for a consensus instance. Signed consensus states are
 * gathered per node. Once a majority quorum of them is present, they are verified and filtered for
 * one instance. The written values and epochs are then checked, first for a value that is both the
 * highest quorum write and certified; failing that, whether the states are unbound. Stopped and
 * timed-out requests, last decisions and the initiation flag are held alongside as per-epoch
 * state, with no synchronization of their own.
 */
package jallavex.synchronization;

import jallavex.authentication.Digester;
import jallavex.authentication.SignerVerifier;
import jallavex.common.EqualValueSynchronization;
import jallavex.common.UnequalValuesCollection;
import jallavex.consensus.ConsensusState;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.TimestampValuePair;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.SignedObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGroupSynchronization implements GroupSynchronization {

	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final int coordinationEpoch;
	protected final ReplicaGroupManager groupManager;

	/**
	 * Needs the equality quorum; the initiation, last-decision and consensus-state collections
	 * below need the majority quorum. Each threshold is read from the view current at construction
	 * and does not follow later view changes.
	 */
	protected final UnequalValuesCollection<NodeIdentifier> synchronizationRequests;
	protected final UnequalValuesCollection<NodeIdentifier> synchronizationInitiations;

	/**
	 * Keeps a value only when enough nodes report an equal decision, so getLastDecision can return
	 * a single agreed result.
	 */
	protected final EqualValueSynchronization<FlexibleDecision> lastDecisions;
	protected final UnequalValuesCollection<SignedObject> signedConsensusStates;

	/**
	 * Set by initiate and never cleared, so one instance marks a single pass of group
	 * synchronization.
	 */
	protected boolean initiated;
	protected final Set<TOMMessage> stoppedRequests;
	/**
	 * Stays null until setTimedOutRequests is called, and may be set only once.
	 */
	protected List<TOMMessage> timedOutRequests;
	/**
	 * Null until setConsensusSynchronization is called; getNextConsensusInstance returns -1 until
	 * then.
	 */
	protected ConsensusStateSynchronization consensusSynchronization;

	public DefaultGroupSynchronization(ReplicaGroupManager groupManager, int coordinationEpoch) {
		this.self = groupManager.getNodeIdentifier();
		this.groupManager = groupManager;
		this.logger = LoggerFactory
				.getLogger(getClass().getCanonicalName() + self.getIdentifier() + "#" + coordinationEpoch);

		this.coordinationEpoch = coordinationEpoch;

		this.synchronizationRequests = new UnequalValuesCollection<>(self,
				groupManager.getCurrentView().getFaultTolerance().getEqualityQuorum());
		this.synchronizationInitiations = new UnequalValuesCollection<>(self,
				groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
		this.lastDecisions = new EqualValueSynchronization<>(self,
				groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
		this.signedConsensusStates = new UnequalValuesCollection<>(self,
				groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
		this.stoppedRequests = new LinkedHashSet<>();
		this.initiated = false;
	}

	@Override
	public void addStoppedRequests(TOMMessage[] stoppedRequests) {
		// The target is a LinkedHashSet, so a request already added is not stored twice and
		// first-insertion order is kept.
		this.stoppedRequests.addAll(Arrays.asList(stoppedRequests));
	}

	@Override
	public List<TOMMessage> getStoppedRequests() {
		// Returns a fresh list, so callers cannot change the internal set through it.
		return new ArrayList<>(this.stoppedRequests);
	}

	@Override
	public UnequalValuesCollection<NodeIdentifier> getSynchronizationRequests() {
		return this.synchronizationRequests;
	}

	@Override
	public UnequalValuesCollection<NodeIdentifier> getSynchronizationInitiations() {
		return synchronizationInitiations;
	}

	@Override
	public boolean addLastDecision(NodeIdentifier node, FlexibleDecision decision) {
		// In BFT mode the decision's proof must verify, checked against its own proof size, before
		// it counts. An invalid decision returns false and is not recorded. Otherwise the
		// collection's own addValue result is returned.
		if (groupManager.getConfiguration().getGroupConfiguration().isBFT() && !decision.isValid(
				this.groupManager.getConfiguration().getSecurityConfiguration().createDigester(),
				this.groupManager.getConfiguration().getSecurityConfiguration().createSignerVerifier(),
				this.groupManager.getConfiguration().getKeyLoader(), decision.getProof().size())) {
			return false;
		}
		return lastDecisions.addValue(node, decision);
	}

	@Override
	public UnequalValuesCollection<SignedObject> getConsensusStates() {
		return this.signedConsensusStates;
	}

	@Override
	public void addConsensusStatesFromConsensusSynchronization(List<SignedObject> signedConsensusStates) {
		for (SignedObject receivedSignedConsensusState : signedConsensusStates) {
			try {
				boolean alreadyReceived = false;
				ConsensusState receivedConsensusState = (ConsensusState) receivedSignedConsensusState.getObject();
            // Looks for an earlier state from the same node only once the quorum has been reached.
            // Before that, the node-keyed addValue alone deals with repeats.
            if (getConsensusStates().isQuorumReached()) {
					for (SignedObject alreadyReceivedState : getConsensusStates().getResult()) {
                	if (receivedConsensusState.getNode()
                			.equals(((ConsensusState) alreadyReceivedState.getObject()).getNode())) {
						alreadyReceived = true;
                	}
					}
            }

            // States from nodes outside the active view are never added and only logged. A state
            // already present for an active node is dropped without a log entry.
            if (!alreadyReceived && groupManager.getCurrentView().isActive(receivedConsensusState.getNode())) {
					getConsensusStates().addValue(receivedConsensusState.getNode(), receivedSignedConsensusState);
				} else if (!groupManager.getCurrentView().isActive(receivedConsensusState.getNode())) {
					logger.warn("Node {} is not active in current view!", receivedConsensusState.getNode());
            }
			} catch (ClassNotFoundException | IOException cause) {
				logger.error("Received invalid consensus state!", cause);
        }
    }
	}

	@Override
	public int getCoordinationEpoch() {
		return coordinationEpoch;
	}

	@Override
	public NodeIdentifier getSelf() {
		return self;
	}

	@Override
	public void setTimedOutRequests(List<TOMMessage> timedOutRequests) {
		// Enforces a one-time assignment. A second call throws even if the first call passed the
		// same list.
		if (this.timedOutRequests != null) {
			throw new IllegalStateException("Timed out requests already set!");
		}
		this.timedOutRequests = timedOutRequests;
	}

	@Override
	public List<TOMMessage> getStoppedAndTimedOutRequests() {
		// Stopped requests come first in insertion order, followed by timed-out ones not already
		// stopped. For example, stopped {a, b} and timed out [b, c] give [a, b, c].
		List<TOMMessage> result = new ArrayList<>(this.stoppedRequests);
		if (this.timedOutRequests != null) {
            for (TOMMessage message : this.timedOutRequests) {
				if (!stoppedRequests.contains(message)) {
					result.add(message);
				}
            }
        }
		return result;
    }

	@Override
	public boolean isInitiated() {
		return this.initiated;
	}

	@Override
	public void initiate() {
		initiated = true;
	}

	@Override
	public FlexibleDecision getLastDecision() {
		// Fails fast instead of returning a partial result while too few matching last decisions
		// have arrived.
		if (!this.lastDecisions.isQuorumReached()) {
			throw new IllegalStateException("Not enough last decisisions yet!");
		}
		return this.lastDecisions.getResult();
	}

	/**
	 * Deserializes each signed state and keeps it only if its instance is -1 or the requested one
	 * and its signature verifies under the sender's public key. Hashes are attached to the
	 * deserialized copies, so only the returned list carries them.
	 */
	protected List<ConsensusState> filterConsensusStates(List<SignedObject> signedConsensusStates,
			int consensusInstance) {
		List<ConsensusState> result = new ArrayList<>();

		SignerVerifier verifier = groupManager.getConfiguration().getSecurityConfiguration().createSignerVerifier();
		Digester digester = groupManager.getConfiguration().getSecurityConfiguration().createDigester();

		for (SignedObject signedState : signedConsensusStates) {
			try {
				ConsensusState consensusState = (ConsensusState) signedState.getObject();
				// An instance of -1 is accepted for any requested instance; elsewhere it counts
				// toward unbound.
				if ((consensusState.getConsensusInstance() == -1
						|| consensusState.getConsensusInstance() == consensusInstance) && verifier.verifySignature(
								groupManager.getPublicKey(consensusState.getNode()), signedState)) {
					// Digests each non-empty written value, so later checks compare digests rather
					// than full values.
					for (TimestampValuePair writtenValue : consensusState.getWrittenValues()) {
						if (writtenValue.getValue() != null && writtenValue.getValue().length > 0) {
							writtenValue.setHashedValue(digester.computeDigest(writtenValue.getValue()));
						}
					}
					result.add(consensusState);
				}
			} catch (InvalidKeyException | SignatureException | ClassNotFoundException | IOException ignore) {
				// Deserialization or signature failures drop only that state; the remaining states
				// are still processed.
				logger.error("Could not verify collected consensus data.");
			}
			// Consensus states that do not match are ignored.
		}

		return result;
	}

	@Override
	public byte[] getBoundValue(int consensusInstance) {
		// Precondition inherited from collectValuesWrittenAndTheirEpochs: a majority quorum of
		// consensus states must have arrived, otherwise IllegalStateException.
		ValueWriteInformation    valueWriteInformation = collectValuesWrittenAndTheirEpochs(consensusInstance);

		logger.debug("Collected epochs: {}", valueWriteInformation.writeEpochs);
		logger.debug("Collected written values: {}", valueWriteInformation.writtenValues);

        // Every pair of collected epoch and collected value is tried. The first pair that is both
        // the quorum maximum and certified is returned. HashSet iteration order fixes which pair
        // is tried first.
        for (int writeEpoch : valueWriteInformation.writeEpochs) {
            for (byte[] writtenValue : valueWriteInformation.writtenValues) {
				if (isQuorumMaximum(writtenValue, writeEpoch,
						valueWriteInformation.collectedConsensusStates)
                    && isCertifiedValue(writtenValue, writeEpoch,
								  valueWriteInformation.collectedConsensusStates)) {
					logger.debug("Value ({}/{}) is bound to to the {} collected consensus states.", writeEpoch,
							Arrays.toString(writtenValue), valueWriteInformation.collectedConsensusStates.size());
					return writtenValue;
                }
            }
        }
		logger.debug("No value is bound to to the {} collected consensus states.",
				valueWriteInformation.collectedConsensusStates.size());
		return null;
	}

	/**
	 * Plain holder so getBoundValue and isSound share a single collection pass; its fields are
	 * public and mutable.
	 */
	protected class ValueWriteInformation {
		public Set<Integer> writeEpochs;
		public Set<byte[]> writtenValues;
		public List<ConsensusState> collectedConsensusStates;

		@SuppressWarnings("hiding")
		public ValueWriteInformation(Set<Integer> writeEpochs, Set<byte[]> writtenValues,
				List<ConsensusState> collectedConsensusStates) {
			this.writeEpochs = writeEpochs;
			this.writtenValues = writtenValues;
			this.collectedConsensusStates = collectedConsensusStates;
		}
	}

	/**
	 * Builds the candidate epochs and values from the verified states of one instance. It throws
	 * if fewer than a majority quorum of signed states are present.
	 */
	protected ValueWriteInformation collectValuesWrittenAndTheirEpochs(int consensusInstance) {
		if (!this.signedConsensusStates.isQuorumReached()) {
			throw new IllegalStateException("Not enough last decisisions yet!");
		}

		Set<Integer> writeEpochs = new HashSet<>();
		Set<byte[]> writtenValues = new HashSet<>();

		List<ConsensusState> collectedConsensusStates = filterConsensusStates(this.signedConsensusStates.getResult(),
				consensusInstance);
		for (ConsensusState consensusState : collectedConsensusStates) {
			// A state with no last quorum write contributes nothing, not even its written values.
			if (consensusState.getLastQuorumWrite() == null) {
				continue;
			}
			writeEpochs.add(consensusState.getLastQuorumWrite().getTimestamp());

			// The last quorum write adds its raw value, while written values add their digests.
			// isQuorumMaximum compares raw values and isCertifiedValue compares digests.
			byte[] value = consensusState.getLastQuorumWrite().getValue();
			if (value != null && value.length > 0) {
				writtenValues.add(value);
			}

			for (TimestampValuePair writtenValue : consensusState.getWrittenValues()) {
				writeEpochs.add(writtenValue.getTimestamp());
				if (writtenValue.getValue() != null && writtenValue.getValue().length > 0) {
					writtenValues.add(writtenValue.getHashedValue());
				}
			}
		}
		return new ValueWriteInformation(writeEpochs, writtenValues, collectedConsensusStates);
	}

	@Override
	public boolean isSound(int consensusInstance) {
		ValueWriteInformation    valueWriteInformation = collectValuesWrittenAndTheirEpochs(consensusInstance);

		logger.debug("Collected epochs: {}", valueWriteInformation.writeEpochs);
		logger.debug("Collected written values: {}", valueWriteInformation.writtenValues);

		// Same search as getBoundValue. Here a bound value means soundness, and the unbound check
		// is the fallback.
		for (int writeEpoch : valueWriteInformation.writeEpochs) {
			for (byte[] writtenValue : valueWriteInformation.writtenValues) {
				if (isQuorumMaximum(writtenValue, writeEpoch,
						valueWriteInformation.collectedConsensusStates)
						&& isCertifiedValue(writtenValue, writeEpoch,
								valueWriteInformation.collectedConsensusStates)) {
					logger.debug("Value ({}/{}) is bound to to the {} collected consensus states.", writeEpoch,
							Arrays.toString(writtenValue), valueWriteInformation.collectedConsensusStates.size());
					return true;
				}
			}
		}

		logger.debug("No value is bound to to the {} collected consensus states.",
				valueWriteInformation.collectedConsensusStates.size());
		return isUnbound(valueWriteInformation.collectedConsensusStates);
	}

	@Override
	public boolean isUnbound(int consensusInstance) {
		ValueWriteInformation    valueWriteInformation = collectValuesWrittenAndTheirEpochs(consensusInstance);

		logger.debug("Checking if there was a consensus executing.");
		// Counts states from nodes that were running no consensus (instance -1). A majority quorum
		// of them makes the instance unbound regardless of written values.
		int count = 0;
		for (ConsensusState state : filterConsensusStates(this.signedConsensusStates.getResult(), consensusInstance)) {
			if (state.getConsensusInstance() == -1) {
				count++;
			}
		}
		if (count >= groupManager.getFaultTolerance().getMajorityQuorum()) {
			logger.debug("{} replicas were not executing a consensus.", count);
			return true;
		}
		return isUnbound(valueWriteInformation.collectedConsensusStates);
	}

	/**
	 * A state counts as unbound when it ran no consensus, or its last quorum write has timestamp
	 * 0. Example: with a majority quorum of 3, states (-1), (ts 0), (ts 0), (ts 2) give a count of
	 * 3, so the result is true.
	 */
	public boolean isUnbound(List<ConsensusState> collectedConsensusStates) {

		int count = 0;
		for (ConsensusState consensusState : collectedConsensusStates) {
			if (consensusState.getConsensusInstance() == -1 || (consensusState.getLastQuorumWrite() != null
					&& consensusState.getLastQuorumWrite().getTimestamp() == 0)) {
				count++;
			}
		}
		return count >= groupManager.getFaultTolerance().getMajorityQuorum();
	}

	/**
	 * Counts written (timestamp, digest) pairs at or above the epoch that match the value. A
	 * single state can add more than one to the count. The value is certified when the count
	 * reaches the equality quorum.
	 */
	protected boolean isCertifiedValue(byte[] value, int epoch,
			List<ConsensusState> collectedConsensusStates) {
		int valueWriteCount = 0;
		for (ConsensusState state : collectedConsensusStates) {
			for (TimestampValuePair writtenValue : state.getWrittenValues()) {
				if (writtenValue.getTimestamp() >= epoch
						&& Arrays.equals(value, writtenValue.getHashedValue())) {
					valueWriteCount++;
                }
            }
        }
		if (logger.isDebugEnabled()) {
			logger.debug(
					"Value ({}/{}) is {}, as it has been written {} times ({} required) in the given {} consensus states.",
					epoch, Arrays.toString(value),
					valueWriteCount >= groupManager.getFaultTolerance().getEqualityQuorum() ? "certified"
							: "not certified",
					valueWriteCount, groupManager.getFaultTolerance().getEqualityQuorum(),
					collectedConsensusStates.size());
		}
		return valueWriteCount >= groupManager.getFaultTolerance().getEqualityQuorum();
	}

	/**
	 * A value qualifies only if some state's last quorum write has exactly this epoch and value.
	 * Then at least a majority quorum of states must hold a last quorum write that is either older
	 * or this same pair.
	 */
	protected boolean isQuorumMaximum(byte[] value, int epoch,
			List<ConsensusState> collectedConsensusStates) {
		// Without at least one exact match, a pair assembled from unrelated states could otherwise
		// pass the count below.
		boolean appears = false;
		for (ConsensusState consensusState : collectedConsensusStates) {
			if (consensusState.getLastQuorumWrite() != null
					&& consensusState.getLastQuorumWrite().getTimestamp() == epoch
					&& Arrays.equals(value, consensusState.getLastQuorumWrite().getValue())) {
				appears = true;
				break;
			}
		}
		if (!appears) {
			logger.debug("Value ({}/{}) does not appear in the given {} collected consensus states.", epoch,
					Arrays.toString(value), collectedConsensusStates.size());
			return false;
		}

		// Example: last quorum writes (1,x), (2,v), (2,v), (3,y) with epoch 2 and value v give a
		// count of 3. The (3,y) write does not count.
		int count = 0;
		for (ConsensusState consensusState : collectedConsensusStates) {
			if (consensusState.getLastQuorumWrite() == null) {
				continue;
			}
			if (consensusState.getLastQuorumWrite().getTimestamp() < epoch
					|| (consensusState.getLastQuorumWrite().getTimestamp() == epoch
							&& Arrays.equals(value, consensusState.getLastQuorumWrite().getValue()))) {
				count++;
			}
		}
		boolean quorum = count >= groupManager.getFaultTolerance().getMajorityQuorum();
		if (quorum) {
			logger.debug("Value ({}/{}) is the hightest among the given {} collects.", epoch, Arrays.toString(value),
					collectedConsensusStates.size());
		}
		return quorum;
	}
	
	@Override
	public int getNextConsensusInstance() {
		// Before a consensus synchronization is attached there is no next instance, so -1 is
		// returned.
		if (consensusSynchronization == null) {
			return -1;
		}
		return this.consensusSynchronization.getNextConsensusInstance();
	}

	@Override
	public void setConsensusSynchronization(ConsensusStateSynchronization consensusSynchronization) {
		this.consensusSynchronization = consensusSynchronization;
	}

	@Override
	public String toString() {
		return String.format("%s%d [coordinationEpoch=%s, initiated=%s, stoppedRequests=%s]",
				this.getClass().getSimpleName(), self.getIdentifier(), coordinationEpoch, initiated, stoppedRequests);
	}
}
