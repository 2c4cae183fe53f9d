/*
 * Carries a replica's decision log and its checkpoint as state data for transfer, or only a proof
 * of them. Decisions are kept as DecisionTransport wrappers so they can be serialized. The decoded
 * decision array is transient, so after deserialization reconstruct must be called with a group
 * manager before getDecisionLog returns anything but null.
 */
package jallavex.state.decisionlog;

import jallavex.CheckedJallaVexException;
import jallavex.UncheckedJallaVexException;
import jallavex.consensus.DecisionTransport;
import jallavex.consensus.FlexibleDecision;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.state.AbstractStateData;
import jallavex.state.checkpoint.Checkpoint;

import java.util.Objects;

public class DecisionLogData extends AbstractStateData<DecisionLogProof> {

    private static final long serialVersionUID = 2838175154574523052L;

    protected final DecisionTransport[] decisionTransport;
    protected final Checkpoint checkpoint;


    protected transient FlexibleDecision[] decisionLog;

    public DecisionLogData(NodeIdentifier node, FlexibleDecision[] decisionLog, Checkpoint checkpoint) {
        super(node);

        Objects.requireNonNull(decisionLog);
        // Each decision is wrapped at construction. The decoded decisionLog field stays null here,
        // so hasDecisionLog is false until reconstruct runs.
        this.decisionTransport = new DecisionTransport[decisionLog.length];
        for (int i = 0; i < this.decisionTransport.length; i++) {
            this.decisionTransport[i] = new DecisionTransport(decisionLog[i]);
        }

        Objects.requireNonNull(checkpoint);
        this.checkpoint = checkpoint;
    }

    /**
     * Proof-only form: with no transports, hasData returns false and the supplied proof stands in
     * for the data.
     */
    public DecisionLogData(NodeIdentifier node, DecisionLogProof proof) {
        super(node);
        this.decisionTransport = null;
        this.checkpoint = null;

        Objects.requireNonNull(proof);
        this.proof = proof;
    }

    public DecisionTransport[] getDecisionTransport() {
        return decisionTransport;
    }

    public Checkpoint getCheckpoint() {
        return checkpoint;
    }

    @Override
    public DecisionLogProof generateProof() {
        try {
            return new DecisionLogProof(this.decisionTransport, this.checkpoint);
        } catch (CheckedJallaVexException cause) {
            // A failure to obtain the hash engine is logged and reported as null rather than
            // thrown.
            logger.error("Could not generate proof!", cause);
            return null;
        }
    }

    @Override
    public boolean hasData() {
        // The null test comes first, so the proof-only form never touches its null checkpoint.
        // Data counts only when the checkpoint also carries its snapshot bytes.
        return this.decisionTransport != null && this.checkpoint.getData().hasData();
    }

    @Override
    public String toString() {
        return String.format("DecisionLogData: Node: %s, Decisions: %d, Checkpoint: %d, Proof: %s",
                this.node.toString(), this.hasData() ? this.decisionTransport.length : -1, this.hasData() ? this.checkpoint.getData().getData().length : -1, this.getProof().toString());
    }

    public FlexibleDecision[] getDecisionLog() {
        return this.decisionLog;
    }

    /**
     * Reconstruct the decision log from its reduced form.
     *
     * @param groupManager Group manager used to deserialize the decisions.
     */
    public void reconstruct(ReplicaGroupManager groupManager) {
        // Requires the transport array. A decision that fails to deserialize aborts the rebuild
        // with an unchecked exception.
        this.decisionLog = new FlexibleDecision[this.decisionTransport.length];
        for (int i = 0; i < this.decisionTransport.length; i++) {
            try {
                this.decisionLog[i] = this.decisionTransport[i].getDecision(groupManager);
            } catch (CheckedJallaVexException cause) {
                throw new UncheckedJallaVexException("Could not deserialize decision transport!", cause);
            }
        }
    }

    public boolean hasDecisionLog() {
        return this.decisionLog != null;
    }
}
