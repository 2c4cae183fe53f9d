/*
 * Implements ServiceMessageHandler by logging read-only requests, decisions and proposals at info
 * level under this node's identity; nothing is executed and no reply is produced.
 */
package jallavex.service;

import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingServiceMessageHandler implements ServiceMessageHandler {
	
	/** logger */
	protected final Logger logger;
	
	protected final NodeIdentifier self;

	public LoggingServiceMessageHandler(NodeIdentifier self) {
		this.self = self;
		// The node identifier is appended to the logger name so that replicas sharing a process
		// log under separate categories.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
	}

	@Override
	public void receiveReadonlyMessage(TOMMessage message, MessageContext msgCtx) {
		this.logger.info("{} received readonly message {} ({}).", self, message, msgCtx);
	}

	@Override
	public void receiveDecision(int cid, int regency, int leader, FlexibleDecision decision) {
		// Only the number of deserialized requests in the decision is logged, not their content.
		logger.info("{} received decision for {} messages in consensus instance {}.", self, decision.getDeserializedValue().length, cid);
	}

	@Override
	public void receivePropose(int cid, Proposal proposal) {
		logger.info("{} received proposal {} in consensus instance {}.", self, proposal, cid);
	}

}
