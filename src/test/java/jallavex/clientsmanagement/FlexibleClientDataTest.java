package jallavex.clientsmanagement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.group.GroupViewIndex;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.server.PositiveVerifier;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * A replica that restarts learns a client's sequence 5 from a leader change, then the client's
 * requests 6 to 9 only as decisions of the state it receives.
 */
class FlexibleClientDataTest {

	@Test
	void requestsOrderedByStateTransferMoveTheClientsSequenceOn() {
		ReplicaGroupManager groupManager = new ReplicaGroupManager(DefaultFlexibleConfiguration
				.fromConfigurationDirectory(NodeIdentifier.node(0), Paths.get("config/map")));
		FlexibleClientData client = new FlexibleClientData(groupManager, null, 1000, new PositiveVerifier());
		AtomicInteger pending = new AtomicInteger();

		assertTrue(client.enqueue(request(5), false, pending));
		for (int sequence = 5; sequence <= 9; sequence++) {
			client.removeOrderedRequest(request(sequence), true);
		}

		TOMMessage next = request(10);
		assertTrue(client.enqueue(next, true, pending));
		assertTrue(client.pendingRequests.containsKey(next.getId()));
		assertFalse(client.enqueue(request(9), true, pending));
	}

	private static TOMMessage request(int sequence) {
		return new TOMMessage(1000, 7, sequence, sequence, new byte[0], new GroupViewIndex(0, 0),
				TOMMessageType.ORDERED_REQUEST);
	}
}
