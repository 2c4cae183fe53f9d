/*
 * Implements DecisionHandler by only logging each decision and proposal it receives at info level,
 * without forwarding them anywhere; it keeps no state besides its node identity and logger.
 */
package jallavex.service;

import jallavex.consensus.DecisionHandler;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.identity.NodeIdentifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingDecisionHandler implements DecisionHandler {
	
	/** logger */
	protected final Logger logger;
	
	protected final NodeIdentifier self;
	

	public LoggingDecisionHandler(NodeIdentifier self) {
		this.self = self;
		// The logger name appends the node identifier to the class name, so each replica in one
		// process logs under its own category.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
	}

	@Override
	public void handleDecision(FlexibleDecision decision, boolean fromConsensus) {
		this.logger.info("{}.handleDecision({}, {})", getClass().getSimpleName(), decision, fromConsensus);
	}

	@Override
	public void handleProposal(int consensusInstance, Proposal proposal, boolean fromConsensus) {
		this.logger.info("{}.handleProposal({}, {}, {})", getClass().getSimpleName(), consensusInstance, proposal, fromConsensus);	
	}


}
