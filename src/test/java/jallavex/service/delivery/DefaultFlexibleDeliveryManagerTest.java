/*
 * Delivers decisions 5 and 6 together to a service that throws on instance 5 and records every
 * other instance it receives. It then checks that 6 still reaches the service and that the
 * manager's next deliverable instance has moved past both. The group manager is built from
 * config/map with node 0 as self.
 */
package jallavex.service.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.consensus.DecisionInfo;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.service.ServiceMessageHandler;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultFlexibleDeliveryManagerTest {

	/** The service fails on decision 5 of a round that also holds decision 6. */
	@Test
	void aDecisionTheServiceFailsOnKeepsTheRestOfItsRound() {
		NodeIdentifier self = NodeIdentifier.node(0);
		ReplicaGroupManager groupManager = new ReplicaGroupManager(
				DefaultFlexibleConfiguration.fromConfigurationDirectory(self, Paths.get("config/map")));
		List<Integer> delivered = new ArrayList<>();
		ServiceMessageHandler service = new ServiceMessageHandler() {
			public void receiveReadonlyMessage(TOMMessage message, MessageContext msgCtx) {}
			public void receivePropose(int cid, Proposal proposal) {}
			public void receiveDecision(int cid, int regency, int leader, FlexibleDecision decision) {
				if (cid == 5) {
					throw new IllegalStateException("The service fails on decision 5.");
				}
				delivered.add(cid);
			}
		};
		DefaultFlexibleDeliveryManager manager = new DefaultFlexibleDeliveryManager(groupManager, service, null);

		// Both decisions pass through ensureIncrementalOrder and a single deliverDecisions call,
		// so they are handled as one round.
		manager.deliverDecisions(manager.ensureIncrementalOrder(List.of(decision(self, 5), decision(self, 6))));

		assertEquals(List.of(6), delivered);
		// The counter also advances past the failed decision: 5 and 6 were both handled, so 7 is
		// next.
		assertEquals(7, manager.nextDeliverableDecision.get());
	}

	private static FlexibleDecision decision(NodeIdentifier self, int consensusInstance) {
		// getLeader is overridden to return 0, whatever the base class would derive from the null
		// fields.
		return new FlexibleDecision(self, null, Collections.emptySet(), new DecisionInfo(consensusInstance, 0, null, null)) {
			@Override
			public int getLeader() {
				return 0;
			}
		};
	}
}
