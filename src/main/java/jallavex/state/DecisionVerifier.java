/*
 * Checks that a DecisionProof carries a decision backed by enough validly signed consensus
 * messages. The verify method hands the check to the decision itself, using the current view's
 * majority quorum. The verify12 method does the check step by step: it digests the proposed value,
 * then rebuilds and serializes each consensus message. It checks each message's value against the
 * digest and its signature against the sender's public key, then counts distinct senders against a
 * quorum. Both methods return false for any proof that is not a DecisionProof. The digester and
 * signer come from the group's security configuration at construction and serve both paths.
 */
package jallavex.state;

import jallavex.authentication.Digester;
import jallavex.authentication.SignerVerifier;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.state.decisionlog.DecisionProof;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecisionVerifier implements StateProofVerifier {

	protected final Logger logger;

	protected final ReplicaGroupManager groupManager;
	protected final Digester digester;
	protected final SignerVerifier verifier;

	/**
	 * The logger name ends with the local node's identifier, so each replica in one process logs
	 * under its own name.
	 */
	public DecisionVerifier(ReplicaGroupManager groupManager) {
		logger = LoggerFactory
				.getLogger(getClass().getCanonicalName() + groupManager.getNodeIdentifier().getIdentifier());

		this.groupManager = groupManager;

		digester = groupManager.getConfiguration().getSecurityConfiguration().createDigester();
		verifier = groupManager.getConfiguration().getSecurityConfiguration().createSignerVerifier();
	}

	@Override
	public boolean verify(StateProof proof) {
		if (!(proof instanceof DecisionProof)) {
			return false;
		}

		// FlexibleDecision.isValid decides validity, given the key loader and the current view's
		// majority quorum. The previous view is not consulted here.
		return ((DecisionProof) proof).getDecision().isValid(digester, verifier,
				groupManager.getConfiguration().getKeyLoader(),
				groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
	}

	/**
	 * Exceptions thrown by verifySignature reach the caller. Serialization failures, key loading
	 * failures, wrong proof formats and value mismatches only cause the message concerned to be
	 * skipped.
	 */
	public boolean verify12(StateProof proof) throws InvalidKeyException, SignatureException {
		if (!(proof instanceof DecisionProof)) {
			return false;
		}

		DecisionProof certifiedDecisionProof = (DecisionProof) proof;
		FlexibleDecision decision = certifiedDecisionProof.getDecision();

		// -1 means no instance has been executed yet, so there is nothing to certify and the proof
		// is accepted.
		if (decision.getConsensusInstance() == -1) {
			logger.warn("This proof does not contain any consensus instances! "
					+ "Last executed consensus instance is -1");
			return true;
		}

		// Each consensus message must carry this digest as its value, not the raw proposal.
		byte[] hashedValue = digester.computeDigest(decision.getProposal().getValue());
		Set<ConsensusMessage> ConsensusMessages = decision.getProof();

		int certificateQuorum = groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum();

		// -1 marks that there is no previous view.
		int certificateQuorumLastView = (groupManager.getLastView() == null) ? -1
				: groupManager.getLastView().getFaultTolerance().getMajorityQuorum();

		int countValid = 0;

		PublicKey pubKey = null;
		// Each sender is counted once, so duplicate messages from one replica cannot fill the
		// quorum.
		HashSet<Integer> alreadyCountedReplicas = new HashSet<>();

		for (ConsensusMessage consensusMessage : ConsensusMessages) {
			// The message is rebuilt from type, number, epoch, sender and value only, so the bytes
			// checked are those of the message without its attached proof.
			ConsensusMessage rebuildMessage = new ConsensusMessage(consensusMessage.getType(),
					consensusMessage.getNumber(), consensusMessage.getEpoch(), consensusMessage.getSender(),
					consensusMessage.getValue());

			byte[] data = null;
			// Standard Java serialization of the rebuilt message yields the bytes the signature is
			// checked against. The value 248 is only the buffer's starting capacity.
			try (ByteArrayOutputStream bOut = new ByteArrayOutputStream(248);
					ObjectOutputStream oos = new ObjectOutputStream(bOut)) {
				oos.writeObject(rebuildMessage);

				data = bOut.toByteArray();
			} catch (IOException cause) {
				logger.error("Could not serialize consensus message!", cause);
				continue;
			}

			try {
				// pubKey keeps the last key loaded, which later shows that at least one key could
				// be loaded.
				pubKey = groupManager.getConfiguration().getKeyLoader().loadPublicKey(consensusMessage.getSender());
			} catch (NoSuchAlgorithmException | InvalidKeySpecException | CertificateException | IOException cause) {
				logger.warn(String.format("Loading public key for sender %d failed!", consensusMessage.getSender()),
						cause);
				continue;
			}

			if (!(consensusMessage.getProof() instanceof byte[])) {
				logger.warn("Consensus proof is no signature (byte[])!");
				continue;
			}

			byte[] signature = (byte[]) consensusMessage.getProof();

			// A message whose value differs from the digest of the decided proposal voted for
			// something else and is not counted.
			if (!Arrays.equals(consensusMessage.getValue(), hashedValue)) {
				logger.error("The propose value of {} message for consensus {} from replica {}"
						+ " does not match the value in consensus {}! Propose: {} != Decision: {}",
						consensusMessage.getPaxosVerboseType(), consensusMessage.getNumber(),
						consensusMessage.getSender(), decision.getConsensusInstance(),
						new String(Base64.getEncoder().encodeToString(consensusMessage.getValue())),
						new String(Base64.getEncoder().encodeToString(hashedValue)));

				continue;
			}

			if (!verifier.verifySignature(pubKey, data, signature)) {
				logger.error("The signature of {} message for consensus {} from replica {}"
						+ " could not be verified! Signature: {} ", consensusMessage.getPaxosVerboseType(),
						consensusMessage.getNumber(), consensusMessage.getSender(),
						new String(Base64.getEncoder().encodeToString(signature)));

				continue;
			}

			// For example, valid messages from senders 1, 1, 2 and 3 give countValid 3.
			if (!alreadyCountedReplicas.contains(consensusMessage.getSender())) {
				alreadyCountedReplicas.add(consensusMessage.getSender());
				countValid++;
			}

		}

		// pubKey is non-null once any key has loaded. The previous view's quorum applies only to a
		// decision taken in that view; any other decision needs the current quorum. For example,
		// with a current quorum of 3 and a previous quorum of 2, a current-view proof needs three
		// distinct valid senders.
		if (certificateQuorumLastView != -1 && pubKey != null
				&& groupManager.getLastView().getIndex().equals(decision.getInfo().getViewIndex())) {
			logger.debug("Computing certificate based on previous view");
			certificateQuorum = certificateQuorumLastView;
		}

		boolean enoughProofs = (countValid >= certificateQuorum);

		logger.debug("Proof for consensus #{} is {} ({} valid messages, needed {})", decision.getConsensusId(),
				(enoughProofs ? "valid" : "invalid"), countValid, certificateQuorum);

		return enoughProofs;
	}

}
