/*
 * Wraps the set of consensus messages kept as evidence for a decision. The set is stored and
 * returned by reference, with no copy.
 */
package jallavex.consensus;

import jallavex.consensus.messages.ConsensusMessage;

import java.io.Serializable;
import java.util.Set;

public class DecisionProof implements Serializable {

    private static final long serialVersionUID = -2648906556828516634L;

    protected final Set<ConsensusMessage> signedAccepts;

    public DecisionProof(Set<ConsensusMessage> signedAccepts) {
        this.signedAccepts = signedAccepts;
    }

    public Set<ConsensusMessage> getSignedAccepts() {
        return signedAccepts;
    }
}
