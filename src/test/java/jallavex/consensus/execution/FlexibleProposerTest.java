/*
 * Checks that FlexibleProposer releases the requests of a batch it could not turn into a proposal.
 * The stub queue always reports requests and hands out a client request plus an OPTIMIZATION
 * request whose one-byte content is not a readable serialized object. It marks both as already
 * proposed when it hands them out.
 */
package jallavex.consensus.execution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import jallavex.clientsmanagement.ClientRequestQueue;
import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class FlexibleProposerTest {

	/** An unreadable optimization request fails the batch; the client's request in it is proposed later. */
	@Test
	void requestsOfABatchThatFailedAreProposedAgain() {
		ReplicaGroupManager groupManager = new ReplicaGroupManager(DefaultFlexibleConfiguration
				.fromConfigurationDirectory(NodeIdentifier.node(0), Paths.get("config/map")));
		TOMMessage clientRequest = new TOMMessage(1000, 0, 0, 0, new byte[] { 1 }, groupManager.getIndex(),
				TOMMessageType.ORDERED_REQUEST);
		TOMMessage optimization = new TOMMessage(1, 0, 0, 0, new byte[] { 2 }, groupManager.getIndex(),
				TOMMessageType.OPTIMIZATION);
		ClientRequestQueue queue = new ClientRequestQueue() {
			public boolean hasRequests() { return true; }
			public List<TOMMessage> getRequests(int maximumRequests) {
				clientRequest.alreadyProposed = true;
				optimization.alreadyProposed = true;
				return List.of(clientRequest, optimization);
			}
			public int size() { return 2; }
			public long getLastReceptionTime() { return 0; }
			public boolean enqueue(TOMMessage request, boolean fromClient) { return true; }
			public void clear() {}
		};

		// createProposal gives null for the failed batch, and the client request's alreadyProposed
		// flag must be cleared so that a later proposal can take it.
		assertNull(new FlexibleProposer(groupManager, null, queue, null).createProposal());
		assertFalse(clientRequest.alreadyProposed);
	}
}
