/*
 * Receives a proposal for an instance along with a coordinator flag, and a final decision along
 * with a removed flag.
 */
package jallavex.consensus;

public interface DecisionHandler {

    void handleProposal(int consensusInstance, Proposal proposal, boolean isCoordinator);

    void handleDecision(FlexibleDecision decision, boolean removed);

}
