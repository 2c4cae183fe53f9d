/*
 * Wraps a LegacyCertifiedDecision as a StateProof. It checks locally that every carried consensus
 * message agrees on one instance and value, and hands signature checking to a StateProofVerifier
 * whose verdict it caches. Equality and hashing use only the wrapped decision's instance number
 * and decided bytes, so proofs from different nodes for the same decision are equal.
 */
package jallavex.tom.leaderchange;

import jallavex.consensus.messages.ConsensusMessage;
import jallavex.state.StateProof;
import jallavex.state.StateProofVerifier;
import jallavex.tom.util.ByteUtils;

import java.util.Arrays;

public class CertifiedDecisionProof implements StateProof {

	private static final long serialVersionUID = -8117027911826514106L;

	/* ====================================================================================================
	 * ATTRIBUTES
	 * ==================================================================================================== */

	private final LegacyCertifiedDecision decision;
	/**
	 * Null until verify first runs; afterwards it holds that first verifier's verdict, which every
	 * later call returns whatever verifier is passed.
	 */
	private Boolean isValid;

	/* ====================================================================================================
	 * CONSTRUCTORS
	 * ==================================================================================================== */

	public CertifiedDecisionProof(LegacyCertifiedDecision decision) {
		this.decision = decision;
	}

	public CertifiedDecision getDecision() {
		return decision;
	}

	/* ====================================================================================================
	 * CONSISTENCY
	 * ==================================================================================================== */

	@Override
	public boolean isConsistent() {
		int consensusInstance = -1;
		byte[] decidedValue = null;
		for (ConsensusMessage message : decision.getProof()) {
			// Both trackers are unset only for the first message, which seeds them; every later
			// message is then compared with that first one, which trivially matches itself.
			if (consensusInstance == -1 && decidedValue == null) {
				consensusInstance = message.getNumber();
				decidedValue = message.getValue();
			}
			
			/* The consensus of this message and the consensus we know about are inconsistent */
			if (consensusInstance != message.getNumber() || !Arrays.equals(decidedValue, message.getValue())) {
				return false;
			}
		}
		
		// An empty proof set never seeds the trackers, so it counts as inconsistent; e.g. messages
		// for instance 5 with values A, A give true, while 5/A then 6/A give false.
		return (consensusInstance != -1 && decidedValue != null);
	}

	@Override
	public boolean verify(StateProofVerifier verifier) {
		if (isValid == null) {
			isValid = verifier.verify(this);
		}

		return isValid;
	}

	/* ====================================================================================================
	 * OBJECT
	 * ==================================================================================================== */

	@Override
	public int hashCode() {
		int result = 17;
		// Uses the same two fields as equals, so equal proofs land in the same hash bucket; the
		// node and the message set play no part.
		result = 37 * result + decision.getConsensusInstance();
		result = 37 * result + Arrays.hashCode(decision.getDecidedValue());
		return result;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof CertifiedDecisionProof)) return false;
		final CertifiedDecisionProof other = (CertifiedDecisionProof)object;
		return other.decision.getConsensusInstance() == decision.getConsensusInstance()
			&& Arrays.equals(other.decision.getDecidedValue(), decision.getDecidedValue());
	}

	@Override
	public String toString() {
		String base64Decision = ByteUtils.encodeBase64(decision.getDecidedValue());
		// Long encodings are cut down to their first 15 and last 16 characters, which keeps log
		// lines bounded.
		if (base64Decision.length() > 32) {
			base64Decision = String.format("%s [... %d chars omitted ...] %s",
				base64Decision.substring(0, 15),
				base64Decision.length() - 32,
				base64Decision.substring(base64Decision.length() - 16));
		}

		return String.format("CertifiedDecisionProof: Consensus: %d, Node: %s, Certificates: %d, Decision: %s",
			decision.getConsensusInstance(),
			decision.getNode().getName(),
			decision.getProof().size(),
			base64Decision);
	}
}
