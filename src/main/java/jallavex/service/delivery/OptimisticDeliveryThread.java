/*
 * Variant of the default manager that also carries undecided, optimistic decisions through the
 * queue. During ordering, a decision not yet decided goes straight to the service as a proposal
 * and does not move the counter. Decided ones are ordered by consensus id and delivered as final
 * decisions, skipping any that hold no requests.
 */
package jallavex.service.delivery;

import jallavex.consensus.FlexibleDecision;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.OptimizationMessageHandler;
import jallavex.service.ServiceMessageHandler;
import jallavex.tom.core.messages.TOMMessage;

import java.util.ArrayList;
import java.util.List;

public class OptimisticDeliveryThread extends DefaultFlexibleDeliveryManager {

	public OptimisticDeliveryThread(ReplicaGroupManager groupManager, ServiceMessageHandler serviceMessagehandler,
			OptimizationMessageHandler optimizationMessageHandler) {
		super(groupManager, serviceMessagehandler, optimizationMessageHandler);
	}

	@Override
	protected List<FlexibleDecision> ensureIncrementalOrder(List<FlexibleDecision> decisions) {
		List<FlexibleDecision> result = new ArrayList<>();
		// Unlike the parent, a counter of 0 gets no special case, so the first final decision
		// released must have consensus id 0; e.g. with the counter at 2, decided 3 is parked, and
		// decided 2 then releases 2 and 3, leaving the counter at 4.
		for (FlexibleDecision decision : decisions) {
			if (!decision.isDecided()) {
				// Optimistic deliveries happen here, in drained order, before any final decision
				// of the same round is delivered.
				deliverOptimisticDecision(decision);
			} else if (nextDeliverableDecision.get() == decision.getConsensusId()) {
				result.add(decision);
				nextDeliverableDecision.incrementAndGet();
			} else {
				outOfContextDecisions.put(decision.getConsensusId(), decision);
			}
		}
		while (outOfContextDecisions.containsKey(nextDeliverableDecision.get())) {
			result.add(outOfContextDecisions.remove(nextDeliverableDecision.get()));
			nextDeliverableDecision.incrementAndGet();
		}
		return result;
	}

	@Override
	protected void deliverDecisions(List<FlexibleDecision> decisions) {
		for (FlexibleDecision decision : decisions) {
			try {
				// Failures are logged per decision so the rest of the round is still delivered.
				deliverFinalDecision(decision);
			} catch (Exception cause) {
				logger.error("Error while delivering decision {}", decision.getConsensusId(), cause);
			}
		}
	}
	
	protected void deliverFinalDecision(FlexibleDecision decision) {
		TOMMessage[] requests = decision.getDeserializedValue();
		// An empty final decision is skipped with a warning so that the rest of that round is
		// still delivered.
		if (requests.length > 0) {
			logger.info("Delivering {} requests as final decision for consensus {} to the service.", requests.length, decision.getConsensusId());

			serviceMessagehandler.receiveDecision(decision.getConsensusId(), decision.getRegency(), 
					decision.getLeader(), decision);
		} else {
			logger.warn("Skipping final decision for consensus {} without any client requests.", decision.getConsensusId());
		}
	}
	
	protected void deliverOptimisticDecision(FlexibleDecision decision) {
		// Only the request count is logged; the service receives the proposal, not the
		// deserialized batch.
		logger.info("Delivering {} requests as optimistic decision for consensus {} to the service.", decision.getDeserializedValue().length, decision.getConsensusId());
		serviceMessagehandler.receivePropose(decision.getConsensusId(), decision.getProposal());
	}

}
