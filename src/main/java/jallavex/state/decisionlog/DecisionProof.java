/*
 * Wraps one decision as a state proof. isConsistent checks that the decision's proof messages
 * agree with one another. verify asks a StateProofVerifier once and caches the answer in isValid,
 * which deserialization resets. Equality is delegated to the wrapped decision.
 */
package jallavex.state.decisionlog;

import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.state.StateProof;
import jallavex.state.StateProofVerifier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

public class DecisionProof implements StateProof {

    private static final long serialVersionUID = -8117027911826514106L;

    protected final FlexibleDecision decision;
    /**
     * Null means not yet verified; otherwise it holds the verifier's answer.
     */
    protected Boolean isValid;

    public DecisionProof(FlexibleDecision decision) {
        this.decision = decision;
    }

    public FlexibleDecision getDecision() {
        return decision;
    }

    @Override
    public boolean isConsistent() {
        int consensusInstance = -1;
        byte[] decidedValue = null;

        // The first message fixes the instance and value, and every message must match both, with
        // values compared by content; a decision with no proof messages leaves the instance at -1
        // and fails.
        for (ConsensusMessage message : decision.getProof()) {
            if (consensusInstance == -1 && decidedValue == null) {
                consensusInstance = message.getNumber();
                decidedValue = message.getValue();
            }
            if (consensusInstance != message.getNumber() || !Arrays.equals(decidedValue, message.getValue())) {
                return false;
            }
        }
        return consensusInstance != -1 && decidedValue != null;
    }

    @Override
    public boolean verify(StateProofVerifier verifier) {
        if (this.isValid == null) {
            // Only the first call reaches a verifier; later calls, even with a different verifier,
            // return the cached answer.
            this.isValid = new Boolean(verifier.verify(this));
        }
        return this.isValid.booleanValue();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A received proof is verified again by its receiver; a sender's cached result is not kept.
        this.isValid = null;
    }

    @Override
    public int hashCode() {
        final int prime = 37;
        int result = 17;
        // Combines the instance number with the proposal's hash.
        result = prime * result + this.decision.getConsensusInstance();
        result = prime * result + this.decision.getProposal().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof DecisionProof)) {
            return false;
        }
        DecisionProof other = (DecisionProof) object;
        return this.decision.equals(other.decision);
    }

    @Override
    public String toString() {
        return String.format("CertifiedDecisionProof: %s", this.decision.toString());
    }
}
