/*
 * Decides whether a set of state proofs from different nodes is valid. Proofs go into an
 * EqualValueSynchronization, and each time it reports a quorum, every collected proof is checked
 * against the verifier. Success needs at least requiredQuorumSize proofs that verify, and the
 * first one that verifies becomes the result. Once a valid set is found, addValue returns true
 * without storing anything, and getResult stops throwing.
 */
package jallavex.state.management;

import jallavex.common.EqualValueSynchronization;
import jallavex.identity.NodeIdentifier;
import jallavex.state.StateProof;
import jallavex.state.StateProofVerifier;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateProofVerification {
    protected final Logger logger;
    protected final EqualValueSynchronization<StateProof> proofs;
    protected final int requiredQuorumSize;
    protected final StateProofVerifier verifier;
    protected boolean isValidProof;
    protected StateProof result;

    public StateProofVerification(final int requiredQuorumSize,
                                  final StateProofVerifier verifier) {
        this.logger = LoggerFactory.getLogger(this.getClass());
        // Zero passes this check; only a negative quorum size is rejected.
        if (requiredQuorumSize < 0) {
            throw new IllegalArgumentException("Quorum size must be positive!");
        }
        this.requiredQuorumSize = requiredQuorumSize;
        this.proofs = new EqualValueSynchronization<>(requiredQuorumSize);
        Objects.requireNonNull(verifier);
        this.verifier = verifier;
    }

    public boolean addValue(final NodeIdentifier node, final StateProof proof) {
        // Once validated, the outcome is fixed and later proofs are ignored.
        if (isValidProof) {
            return true;
        }

        proofs.addValue(node, proof);
        if (proofs.isQuorumReached()) {
            // A reported quorum alone is not enough: the collected proofs must also pass the
            // verifier, or false is returned and more proofs can still arrive.
            return areProofsValid();
        }

        return false;
    }

    protected boolean areProofsValid() {
        int validPoofs = 0;
        // The count restarts on each call over all stored proofs. With a quorum of 3, if the first
        // proof fails and the next three pass, result becomes the second proof and the method
        // returns at the fourth.
        for (final StateProof proof : proofs.getValues()) {
            if (proof.verify(verifier)) {
                validPoofs++;
                // result keeps the first verified proof seen in any call, so it can already be set
                // by an earlier call that did not reach the quorum.
                if (result == null) {
                    result = proof;
                }

                if (validPoofs >= requiredQuorumSize) {
                    isValidProof = true;
                    return true;
                }
            } else {
                logger.warn("Could not verify state proof {}.", proof);
            }
        }

        return false;
    }

    public boolean isValidProof() {
        return isValidProof;
    }

    public StateProof getResult() {
        if (!isValidProof()) {
            throw new IllegalStateException("There is no valid proof yet!");
        }

        return result;
    }
}
