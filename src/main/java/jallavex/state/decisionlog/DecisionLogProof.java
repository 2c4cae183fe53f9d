/*
 * Summarizes a decision log and its checkpoint as two digests so that replicas can compare state
 * without exchanging the data. A proof is either built from given digests or computed from
 * transports and a checkpoint. Two proofs match only when both digests are equal byte for byte.
 */
package jallavex.state.decisionlog;

import jallavex.CheckedJallaVexException;
import jallavex.consensus.DecisionTransport;
import jallavex.state.StateDataProof;
import jallavex.state.checkpoint.Checkpoint;
import jallavex.tom.util.ByteUtils;
import jallavex.tom.util.TOMUtil;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;

public class DecisionLogProof implements StateDataProof, Serializable {

    private static final long serialVersionUID = -3552103445659050733L;
    private final byte[] decisionLogDigest;

    private final byte[] checkpointDigest;

    public DecisionLogProof(byte[] decisionLogDigest, byte[] checkpointDigest) {

        Objects.requireNonNull(decisionLogDigest);
        this.decisionLogDigest = decisionLogDigest;

        Objects.requireNonNull(checkpointDigest);
        this.checkpointDigest = checkpointDigest;
    }

    public DecisionLogProof(DecisionTransport[] decisionLog, Checkpoint checkpoint) throws CheckedJallaVexException {
        MessageDigest hashAlgorithm = null;
        try {
            hashAlgorithm = TOMUtil.getHashEngine();
        } catch (NoSuchAlgorithmException cause) {
            // A missing hash algorithm surfaces as a checked exception, which
            // DecisionLogData.generateProof turns into null.
            throw new CheckedJallaVexException("Can't generate log hash.", cause);
        }
        // Proposals are fed to one digest in array order, so the same decisions in a different
        // order give a different digest. Null slots are skipped and contribute nothing.
        for (DecisionTransport decision : decisionLog) {
            if (decision != null) {
                hashAlgorithm.update(decision.getProposal());
            }
        }
        this.decisionLogDigest = hashAlgorithm.digest();

        // The checkpoint is not rehashed; its stored hash is taken as it is.
        this.checkpointDigest = checkpoint.getHash();
    }

    @Override
    public boolean matches(StateDataProof other) {
        // A proof of any other type never matches.
        if (!(other instanceof DecisionLogProof)) {
            return false;
        }

        DecisionLogProof proof = (DecisionLogProof) other;
        return Arrays.equals(this.decisionLogDigest, proof.decisionLogDigest)
                && Arrays.equals(this.checkpointDigest, proof.checkpointDigest);
    }

    @Override
    public boolean matches(Iterable<StateDataProof> others) {
        // Every other proof must match this one. An empty collection yields true.
        for (StateDataProof other : others) {
            if (!this.matches(other)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format("DecisionLogProof: DecisionLogHash: %s," +
                        "CheckpointHash: %s",
                ByteUtils.encodeBase64(this.decisionLogDigest), ByteUtils.encodeBase64(this.checkpointDigest));
    }
}
