/*
 * Serializable carrier for a FlexibleDecision. It keeps the node, the raw proposal bytes, the
 * proof and the decision info, and it rebuilds a decision from the bytes on request.
 */
package jallavex.consensus;

import jallavex.CheckedJallaVexException;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.Set;

public class DecisionTransport implements Serializable {

    private static final long serialVersionUID = -6400411287215226957L;
    
    protected final NodeIdentifier self;
    
    protected final byte[] proposal;
    protected final Set<ConsensusMessage> proof;
    protected final DecisionInfo info;

    public DecisionTransport(FlexibleDecision decision) {
        this.self = decision.getSelf();

        this.proposal = decision.getValue();
        this.proof = decision.getProof();
        this.info = decision.getInfo();
    }
    
    public FlexibleDecision getDecision(ReplicaGroupManager groupManager) throws CheckedJallaVexException {
        // The Proposal is reconstructed from the raw bytes with the caller's group manager, and
        // any CheckedJallaVexException from that constructor reaches the caller.
        return new FlexibleDecision(self, new Proposal(proposal, groupManager), proof, info);
    }

    public byte[] getProposal() {
        return proposal;
    }
}
