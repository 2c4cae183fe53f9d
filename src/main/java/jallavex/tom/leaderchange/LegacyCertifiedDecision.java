/*
 * Holds one node's record of a decided consensus instance: the instance number, the decided value
 * bytes and the set of consensus messages certifying it, plus a logger named after the node.
 * isValid checks the certificate by digesting the decided value and verifying each sender's signed
 * message against that digest, using keys from a KeyLoader. It then compares the count of distinct
 * good senders with a quorum. The deprecated CertifiedDecision getters map onto the plain
 * accessors, and equality, hashing and ordering ignore the node and the message set.
 */
package jallavex.tom.leaderchange;

import jallavex.authentication.Digester;
import jallavex.authentication.SignerVerifier;
import jallavex.configuration.keys.KeyLoader;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyCertifiedDecision implements CertifiedDecision, Comparable<LegacyCertifiedDecision> {

	private static final long serialVersionUID = -6673292439260055594L;

	/* ====================================================================================================
	 * ATTRIBUTES
	 * ==================================================================================================== */

	protected final Logger logger;

	protected final NodeIdentifier node;
	protected final int consensusInstance;
	protected final byte[] decidedValue;
	protected final Set<ConsensusMessage> proof;

	/* ====================================================================================================
	 * CONSTRUCTORS
	 * ==================================================================================================== */

	public LegacyCertifiedDecision(NodeIdentifier node) {
		// Empty decision: instance -1 marks that nothing is decided, which makes isValid return
		// true at once; the proof set starts empty and mutable.
		this.node = node;
		this.consensusInstance = -1;
		this.decidedValue = null;
		this.proof = new HashSet<>();
		// The logger name appends the node identifier, so each node's instance logs under its own
		// category.
		logger = LoggerFactory.getLogger(getClass().getCanonicalName() + node.getIdentifier());
	}

	public LegacyCertifiedDecision(int node, int consensusInstance, byte[] decidedValue, Set<ConsensusMessage> proof) {
		this(NodeIdentifier.node(node), consensusInstance, decidedValue, proof);
	}

	public LegacyCertifiedDecision(NodeIdentifier node, int consensusInstance, byte[] decidedValue, Set<ConsensusMessage> proof) {
		this.node = node;
		this.consensusInstance = consensusInstance;
		this.decidedValue = decidedValue;
		// The caller's set is stored as given, not copied, so later changes to it show up in this
		// decision and in isValid.
		this.proof = proof;
		logger = LoggerFactory.getLogger(getClass().getCanonicalName() + node.getIdentifier());
	}

	public NodeIdentifier getNode() { return node; }
	public int getConsensusInstance() { return consensusInstance; }
	public byte[] getDecidedValue() { return decidedValue; }
	public Set<ConsensusMessage> getProof() { return proof; }

	/* ====================================================================================================
	 * CERTIFIED DECISION INTERFACE
	 * ==================================================================================================== */

	@Override
	@Deprecated
	public int getCID() { return getConsensusInstance(); }

	/**
	 * Returns the stored array itself, exactly as getDecidedValue does.
	 */
	@Override
	@Deprecated
	public byte[] getDecision() { return decidedValue; }

	@Override
	@Deprecated
	public Set<ConsensusMessage> getConsMessages() { return getProof(); }

	@Override
	@Deprecated
	public int getPID() { return node.getIdentifier(); }

	/* ====================================================================================================
	 * OBJECT
	 * ==================================================================================================== */

	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof LegacyCertifiedDecision)) return false;
		final LegacyCertifiedDecision other = (LegacyCertifiedDecision)object;
		// Node and proof set are ignored: two decisions for the same instance with byte-equal
		// values are equal even if certified by different messages.
		return consensusInstance == other.consensusInstance && Arrays.equals(decidedValue, other.decidedValue);
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + consensusInstance;
		result = 37 * result + Arrays.hashCode(decidedValue);
		return result;
	}

	@Override
	public int compareTo(LegacyCertifiedDecision other) {
		// Orders by instance number alone, so two decisions for the same instance with different
		// values compare as 0 although equals is false.
		return Integer.compare(consensusInstance, other.getCID());
	}

	/* ====================================================================================================
	 * VALIDATION
	 * ==================================================================================================== */

	public boolean isValid(Digester digester, SignerVerifier verifier, KeyLoader keyLoader, int certificateQuorum) {
		// The -1 sentinel from the one-argument constructor skips every signature check and
		// reports valid.
		if (consensusInstance == -1) {
			logger.warn("This proof does not contain any consensus instances! Last executed consensus instance is -1");
			return true;
		}

		/* Compute the digest of the full consensus value first */
		byte[] valueDigest = digester.computeDigest(decidedValue);

		/* Validate collection of signatures */
		Set<NodeIdentifier> validSignatures = new HashSet<>();
		// Certifying messages carry a digest of the decided value rather than the value itself, so
		// each message's value is compared with valueDigest computed above.
		for (ConsensusMessage certifyingMessage : proof) {
			// A sender counts at most once: after one of its messages has verified, its further
			// messages are skipped, but a sender whose earlier message failed may still count
			// through a later one.
			final NodeIdentifier sender = NodeIdentifier.node(certifyingMessage.getSender());
			
			/* Skip duplicate messages */
			if (validSignatures.contains(sender)) {
				continue;
			}

			/* Load public key for signature checking */
			PublicKey publicKey = null;
			try {
				publicKey = keyLoader.loadPublicKey(certifyingMessage.getSender());
			}
			catch (NoSuchAlgorithmException | InvalidKeySpecException | CertificateException | IOException cause) {
				logger.warn("Could not load public key for sender of message {}.", certifyingMessage, cause);
				// A sender whose key cannot be loaded contributes nothing for this message; the
				// loop moves on instead of failing the whole proof.
				continue;
			}

			/* Do NOT hold a reference of the certifying message, this will mess up our signature checks! */
			ConsensusMessage certifyingMessageCopy = new ConsensusMessage(
				certifyingMessage.getType(),
				certifyingMessage.getNumber(),
				certifyingMessage.getEpoch(),
				certifyingMessage.getSender(),
				certifyingMessage.getValue());

			/* Serialize the message */
			byte[] messageBytes = null;
			// The bytes checked against the signature are the Java serialization of the copy,
			// which is built from type, number, epoch, sender and value only; a serialization
			// failure skips just this message.
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos)) {
				oos.writeObject(certifyingMessageCopy);
				messageBytes = baos.toByteArray();
			}
			catch (IOException cause) {
				logger.error(String.format("Could not serialize message %s!", certifyingMessage.toString()), cause);
				continue;
			}

			// The signature travels in the message's proof field; a proof of any other type is
			// logged and the message is not counted.
			if (certifyingMessage.getProof() instanceof byte[]) {
				byte[] signature = (byte[])certifyingMessage.getProof();

				/* Check: digest of consensus value == ConsensusMessage#value && VALID(ConsensusMessage) */
				if (Arrays.equals(certifyingMessage.getValue(), valueDigest) &&
					verifier.verifySignatureOrFalse(publicKey, messageBytes, signature)) {
					// Reached only when both the value equals the digest and the signature
					// verifies over the serialized copy.
					validSignatures.add(sender);
					continue;
				}
				
				logger.error("Invalid signature in message from {}!", sender);
			}
			else {
				logger.error("Proof for message {} is not a signature!", certifyingMessage);
			}
		}

		/* TRUE = exists one certificate for the consensus decided value */
		final boolean result = validSignatures.size() >= certificateQuorum;
		// Passes when distinct verified senders reach the quorum; e.g. with certificateQuorum 3,
		// good messages from senders 0, 1, 1 and 2 give 3 distinct signers and pass, while 0, 1, 1
		// gives 2 and fails.
		if (result) {
			logger.debug("Proof for consensus {} is valid ({} valid messages, needed {})", consensusInstance, validSignatures.size(), certificateQuorum);
		}
		else {
			logger.warn("Proof for consensus {} is invalid ({} valid messages, needed {})", consensusInstance, validSignatures.size(), certificateQuorum);
		}
		return result;
	}

	/* ====================================================================================================
	 * OBJECT
	 * ==================================================================================================== */

	@Override
	public String toString() {
		String base64Decision = ByteUtils.encodeBase64(decidedValue);
		if (base64Decision.length() > 32) {
			base64Decision = String.format("%s [... %d chars omitted ...] %s",
				base64Decision.substring(0, 15),
				base64Decision.length() - 32,
				base64Decision.substring(base64Decision.length() - 16));
		}

		// The text starts with the runtime class name, so subclasses print their own name.
		return String.format("%s#%d (value: %s, proof: %d accepts",
			getClass().getSimpleName(),
			consensusInstance,
			(decidedValue != null ? base64Decision : "no value"),
			proof.size());
	}
}
