/*
 * Wraps one consensus outcome as a fixed record: the decided Proposal, a set of ConsensusMessage
 * objects that act as its proof, and a DecisionInfo giving instance, epoch and view. The Decision
 * getters are answered from the proposal and info. Every setter throws, as do isDecided and
 * getDecisionEpoch, so a built decision cannot be altered through that interface. isValid checks
 * the proof by recomputing the proposal digest, re-serializing a proof-free copy of each message
 * and verifying its signature, then counts distinct valid signers against a quorum. Equality pairs
 * the instance with the proposal, whose own equality rests on its digest.
 */
package jallavex.consensus;

import jallavex.UncheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.authentication.SignerVerifier;
import jallavex.configuration.keys.KeyLoader;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexibleDecision implements Decision, Comparable<FlexibleDecision> {

	private static final long serialVersionUID = -1080450065186058518L;

	protected final Logger logger;

	protected final NodeIdentifier self;

	protected final Proposal proposal;

	protected final Set<ConsensusMessage> proof;

	protected final DecisionInfo info;

	public FlexibleDecision(NodeIdentifier self, Proposal proposal, Set<ConsensusMessage> proof, DecisionInfo info) {
		this.self = self;
		// The logger name joins the runtime class name, the node identifier and the instance, so
		// node 3 deciding instance 12 logs under a name ending in "3#12"; self and info must
		// therefore be non-null here.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier() + "#" + info.getConsensusInstance());
		this.proposal = proposal;
		this.proof = proof;
		this.info = info;
	}

	/**
	 * Builds an empty placeholder with no proposal, no proof and instance -1, which isValid
	 * accepts at once without touching the null proposal; isProposed is false for it, so getters
	 * that read the proposal need that check first.
	 */
	public FlexibleDecision(NodeIdentifier self) {
		this(self, null, Collections.emptySet(), new DecisionInfo(-1, -1, null, null));
	}

	/**
	 * @return the self
	 */
	public NodeIdentifier getSelf() {
		return self;
	}

	/**
	 * @return the proposal
	 */
	public Proposal getProposal() {
		return proposal;
	}

	/**
	 * @return the proof
	 */
	public Set<ConsensusMessage> getProof() {
		return proof;
	}

	/**
	 * @return the consensusInstance
	 */
	public int getConsensusInstance() {
		return info.getConsensusInstance();
	}

	/**
	 * @return the info
	 */
	public DecisionInfo getInfo() {
		return info;
	}

	@Deprecated
	@Override
	public void setProposal(byte[] value, byte[] valueHash, TOMMessage[] deserializedValue) {
		throw new UncheckedJallaVexException("Not implemented!");
	}

	@Override
	public void setRegency(int regency) {
		throw new UncheckedJallaVexException("Not implemented!");
	}

	@Override
	public void setLeader(int leader) {
		throw new UncheckedJallaVexException("Not implemented!");
	}

	/**
	 * Regency is the coordination epoch kept in info.
	 */
	@Override
	public int getRegency() {
		return info.getCoordinationEpoch();
	}

	/**
	 * The leader is the numeric identifier of the coordinator of the view stored in info.
	 */
	@Override
	public int getLeader() {
		return info.getView().getCoordinator().getIdentifier();
	}

	@Deprecated
	@Override
	public void setDecisionEpoch(Epoch epoch) {
		throw new UncheckedJallaVexException("Not implemented!");
	}

	@Override
	public byte[] getValue() {
		return proposal.getValue();
	}

	@Override
	public byte[] getValueHash() {
		return proposal.getValueDigest();
	}

	@Override
	public TOMMessage[] getDeserializedValue() {
		return proposal.getDeserializedValue();
	}

	@Override
	public boolean isProposed() {
		// This is the only null check on the proposal; getValue, getValueHash,
		// getDeserializedValue, getFirstMessageProposed and getBatchSize all read it directly.
		return proposal != null;
	}

	@Override
	public boolean isDecided() {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public TOMMessage getFirstMessageProposed() {
		return proposal.getFirstRequest();
	}

	@Override
	public void setFirstMessageProposed(TOMMessage message) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public int getBatchSize() {
		return proposal.getBatchSize();
	}

	@Override
	public void setBatchSize(int batchSize) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public int getConsensusId() {
		return info.getConsensusInstance();
	}

	@Deprecated
	@Override
	public Epoch getDecisionEpoch() {
		throw new UnsupportedOperationException("Not implemented!");
	}

	/* ==================== COMPARISON METHODS ===================== */

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof FlexibleDecision)) {
			return false;
		}
		FlexibleDecision other = (FlexibleDecision) object;
		// Two decisions for the same instance are equal only if their proposals are as well, and
		// Proposal compares by digest.
		return getConsensusInstance() == other.getConsensusInstance() && Objects.equals(proposal, other.proposal);
	}

	@Override
	public int hashCode() {
		// Combines the same two parts as equals with the usual 17/37 scheme, so equal decisions
		// hash alike.
		int result = 17;
		result = 37 * result + getConsensusInstance();
		result = 37 * result + Objects.hashCode(proposal);
		return result;
	}

	@Override
	public int compareTo(FlexibleDecision other) {
		// Orders by consensus instance alone, so two decisions with the same instance but
		// different proposals compare as 0 while equals returns false.
		return Integer.compare(getConsensusInstance(), other.getConsensusInstance());
	}

	/* ==================== VALIDATION METHODS FOR THIS DECISION ==================== */

	public boolean isValid(Digester digester, SignerVerifier verifier, KeyLoader keyLoader, int certificateQuorum) {
		// Instance -1 marks the placeholder from the one-argument constructor; it has no proposal
		// to check and is treated as valid.
		if (getConsensusInstance() == -1) {
			logger.warn("This proof does not contain any consensus instances! Last executed consensus instance is -1");
			return true;
		}
		// Each message's value must equal this recomputed digest of the proposal bytes, which ties
		// the signatures to this particular proposal.
		byte[] valueDigest = digester.computeDigest(proposal.getValue());
		Set<NodeIdentifier> validSignatures = new HashSet<>();
		for (ConsensusMessage certifyingMessage : proof) {
			NodeIdentifier sender = NodeIdentifier.node(certifyingMessage.getSender());
			// A sender counts once: with quorum 3, valid messages from nodes 0, 0, 1 and 2 give
			// three signers, and the second message from node 0 is skipped without any checks.
			if (validSignatures.contains(sender)) {
				continue;
			}
			PublicKey publicKey = null;
			try {
				publicKey = keyLoader.loadPublicKey(certifyingMessage.getSender());
			} catch (NoSuchAlgorithmException | InvalidKeySpecException | CertificateException | IOException cause) {
				logger.warn("Could not load public key for sender of message {}.", certifyingMessage, cause);
				// A message whose sender key cannot be loaded is left out of the count instead of
				// failing the whole proof.
				continue;
			}
			// The copy is built from type, number, epoch, sender and value only, and its
			// serialized bytes are what the signature is verified against, so the proof held by
			// the original is not part of the checked data.
			ConsensusMessage certifyingMessageCopy = new ConsensusMessage(certifyingMessage.getType(),
					certifyingMessage.getNumber(), certifyingMessage.getEpoch(), certifyingMessage.getSender(),
					certifyingMessage.getValue());
			byte[] messageBytes = null;
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos)) {
				oos.writeObject(certifyingMessageCopy);
				messageBytes = baos.toByteArray();
			} catch (IOException cause) {
				logger.error(String.format("Could not serialize message %s!", certifyingMessage.toString()), cause);
				continue;
			}
			// The proof slot must hold raw signature bytes; any other object, or null, keeps the
			// message from counting.
			if (!(certifyingMessage.getProof() instanceof byte[])) {
				logger.error("Proof for message {} is not a signature!", certifyingMessage);
				continue;
			}
			byte[] signature = (byte[]) certifyingMessage.getProof();
			// A value that differs from the proposal digest is rejected before the signature is
			// examined.
			if (!Arrays.equals(certifyingMessage.getValue(), valueDigest)) {
				logger.error("Invalid signature in message from {}!", sender);
			} else if (verifier.verifySignatureOrFalse(publicKey, messageBytes, signature)) {
				validSignatures.add(sender);
			} else {
				logger.error("Invalid signature in message from {}!", sender);
			}
		}
		// Only distinct senders whose digest and signature both matched count here; a quorum of 0
		// passes even an empty proof.
		boolean result = validSignatures.size() >= certificateQuorum;
		if (result) {
			logger.debug("Proof for consensus {} is valid ({} valid messages, needed {})", getConsensusInstance(),
					validSignatures.size(), certificateQuorum);
		} else {
			logger.error("Proof for consensus {} is invalid ({} valid messages, needed {})", getConsensusInstance(),
					validSignatures.size(), certificateQuorum);
		}
		return result;
	}

	@Override
	public String toString() {
		return print(true);
	}

	public String print(boolean shortened) {
		// A missing proposal prints as null, and the proof is summarised by its size only.
		return String.format("%s [self=%s, proposal=%s, proof=%d messages, info=%s]", getClass().getSimpleName(), self,
				proposal != null ? proposal.print(shortened) : null, proof.size(), info);
	}

}
