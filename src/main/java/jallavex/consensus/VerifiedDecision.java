/*
 * Holds a FlexibleDecision together with a DecisionInfo and a DecisionProof in final fields and
 * serializes them as one object; it stores and returns them without performing any check of its
 * own.
 */
package jallavex.consensus;

import java.io.Serializable;

public class VerifiedDecision implements Serializable {

	private static final long serialVersionUID = -6252778660213786196L;

	protected final FlexibleDecision decision;

	protected final DecisionInfo info;

	protected final DecisionProof proof;

	public VerifiedDecision(FlexibleDecision decision, DecisionInfo info, DecisionProof proof) {
		this.decision = decision;
		this.info = info;
		this.proof = proof;
	}

	/**
	 * @return the decision
	 */
	public FlexibleDecision getDecision() {
		return decision;
	}

	/**
	 * @return the info
	 */
	public DecisionInfo getInfo() {
		return info;
	}

	/**
	 * @return the proof
	 */
	public DecisionProof getProof() {
		return proof;
	}

}
