/*
 * A state proof holding no decision: it reports itself consistent and verified without consulting
 * any verifier, and all its instances are equal with hash code 0. The overrides of hashCode and
 * toString replace inherited versions that dereference the decision, which is null here.
 */
package jallavex.state.decisionlog;

import jallavex.consensus.FlexibleDecision;
import jallavex.state.StateProofVerifier;

public class EmptyDecisionProof extends DecisionProof {

    private static final long serialVersionUID = -8117027911826514106L;

    public EmptyDecisionProof() {
        super(null);
    }

    @Override
    public FlexibleDecision getDecision() {
        return null;
    }

    @Override
    public boolean isConsistent() {
        return true;
    }

    @Override
    public boolean verify(StateProofVerifier verifier) {
        return true;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof EmptyDecisionProof)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format("EmptyDecisionProof");
    }
}
