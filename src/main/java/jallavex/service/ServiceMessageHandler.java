/*
 * Callbacks through which the delivery layer hands a service its read-only requests, decided
 * batches for a consensus instance and early proposals.
 */
package jallavex.service;

import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

public interface ServiceMessageHandler {
	
	void receiveReadonlyMessage(TOMMessage message, MessageContext msgCtx);

	void receiveDecision(int cid, int regency, int leader, FlexibleDecision decision);
	
	void receivePropose(int cid, Proposal proposal);


}
