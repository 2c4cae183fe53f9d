/*
 * Builds one consensus instance from a single propose message, then gathers accept messages until
 * enough senders agree on one digest. The constructor parses the proposal, creates the consensus
 * and its epoch, and records the proposal before any accept is handled. processAcceptMessage
 * stores each accept by sender and passes its digest to valueSynchronization. Once that reports a
 * quorum, the agreed digest is compared with the proposal's digest, and the epoch is decided only
 * if they match.
 */
package jallavex.consensus.execution;

import jallavex.CheckedJallaVexException;
import jallavex.UncheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.common.EqualValueSynchronization;
import jallavex.consensus.ConsensusEpoch;
import jallavex.consensus.DecisionHandler;
import jallavex.consensus.FlexibleConsensus;
import jallavex.consensus.Proposal;
import jallavex.consensus.ProposalDigest;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.util.ByteUtils;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleConsensusValidation {
	
	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final ReplicaGroupManager groupManager;
	
	protected final int consensusInstance;
	protected final Digester digester;
	protected final PrivateKey privateKey;
	protected final ConsensusMessage proposeMessage;
	/**
	 * Keyed by sender node, so a second accept from the same sender replaces the first.
	 */
	protected final Map<NodeIdentifier, ConsensusMessage> acceptMessages;
	
	protected final FlexibleConsensus consensus;
	protected final ConsensusEpoch epoch;
	
	/**
	 * Holds one ProposalDigest per sender and reports when a majority quorum agrees on one value.
	 */
	protected final EqualValueSynchronization<ProposalDigest> valueSynchronization;
	
	public SimpleConsensusValidation(
			ReplicaGroupManager groupManager,
			ConsensusMessage proposeMessage,
			DecisionHandler decisionHandler) {
		this.self = groupManager.getNodeIdentifier();
		this.groupManager = groupManager;
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.consensusInstance = proposeMessage.getNumber();
		this.privateKey = groupManager.getPrivateKey();
		this.digester = groupManager.getConfiguration().getSecurityConfiguration().createDigester();
		this.proposeMessage = proposeMessage;
		this.acceptMessages = new HashMap<>();
		// The quorum size is read once from the view current at construction and stays fixed for
		// this instance.
		this.valueSynchronization = new EqualValueSynchronization<ProposalDigest>(self, groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
		
		try {
			// A proposal that cannot be parsed makes the constructor throw an unchecked exception,
			// so no half-built instance is returned.
			Proposal proposal = new Proposal(proposeMessage.getValue(), groupManager);
			this.consensus = new FlexibleConsensus(self, consensusInstance, decisionHandler);
			this.epoch = consensus.getOrCreateEpoch(proposeMessage.getEpoch(), groupManager);
			// The proposal must be recorded here, because processAcceptMessage later compares the
			// quorum digest with consensus.getProposal().
			this.consensus.proposed(proposal, true);
		} catch (CheckedJallaVexException cause) {
			throw new UncheckedJallaVexException("Could not deserialize proposal!", cause);
		}
	}

	public boolean processAcceptMessage(ConsensusMessage accept) {
		// An accept for another instance is rejected before it is stored or counted.
		if (accept.getNumber() != consensusInstance) {
			logger.warn("Accept message {} does not match current consensus instance {}.", accept, consensusInstance);
			return false;
		}
		
		// Stored before the quorum check, so accepts that do not complete a quorum are kept too.
		acceptMessages.put(NodeIdentifier.node(accept.getSender()), accept);
		
		boolean isQuorumReached = valueSynchronization.addValue(NodeIdentifier.node(accept.getSender()), new ProposalDigest(accept.getValue()));
		if (!isQuorumReached) {
			return false;
		}
		
		// Byte-by-byte digest comparison: a quorum on a different value is logged in Base64 and
		// returns false without deciding.
		if (!Arrays.equals(valueSynchronization.getResult().getValueDigest(), consensus.getProposal().getValueDigest())) {
			logger.warn("Accept quorum value {} does not match proped value digest {}.",
					ByteUtils.encodeBase64(valueSynchronization.getResult().getValueDigest()),
					ByteUtils.encodeBase64(consensus.getProposal().getValueDigest()));
			return false;
		}
		
		// Reached only when the quorum's digest equals the proposal's digest.
		epoch.decide(true);
		return true;
	}
}
