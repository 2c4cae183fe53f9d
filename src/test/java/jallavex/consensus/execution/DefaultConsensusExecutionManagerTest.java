/*
 * Feeds consensus messages built by MessageFactory into
 * DefaultConsensusExecutionManager.checkLimits and checks whether each is processed now (true) or
 * not (false). The manager is built in manager() for one replica of config/map. Its
 * StateSynchronizationTrigger stub records only requestState calls, in requestedStates, which the
 * last test reads. Where it matters, a test first sets the current or last decided instance.
 */
package jallavex.consensus.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.NotOptimizingManager;
import jallavex.state.StateSynchronizationTrigger;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultConsensusExecutionManagerTest {

	/** The instances whose state the manager asked for. */
	private final List<Integer> requestedStates = new ArrayList<>();

	/**
	 * Replica 0 of config/map leads; it marks instance 0 as running before its own propose reaches
	 * its acceptor, so the others' writes may come first.
	 */
	@Test
	void writeBeforeTheLeadersOwnProposeWaitsForIt() {
		DefaultConsensusExecutionManager manager = manager(0);
		manager.setCurrentConsensus(0);

		// A WRITE from replica 2 for the running instance 0 arrives before any PROPOSE and is not
		// processed yet.
		assertFalse(manager.checkLimits(new MessageFactory(2).createWrite(0, 0, new byte[32])));
		// The leader's own PROPOSE for instance 0, arriving later, is accepted.
		assertTrue(manager.checkLimits(new MessageFactory(0).createPropose(0, 0, new byte[0])));
	}

	@Test
	void proposeForAnAlreadyDecidedInstanceIsRejected() {
		DefaultConsensusExecutionManager manager = manager(1);
		manager.setLastDecidedConsensus(5);

		// Instance 3 lies below the last decided instance 5, so its PROPOSE is refused.
		assertFalse(manager.checkLimits(new MessageFactory(0).createPropose(3, 0, new byte[0])));
	}

	/** Instance 20 lies beyond the revival high mark of an idle replica that decided nothing yet. */
	@Test
	void decidableInstanceFarAheadRequestsTheStateBeforeIt() {
		DefaultConsensusExecutionManager manager = manager(1);
		byte[] value = new byte[] { 1, 2, 3 };
		// WRITE and ACCEPT carry the digest of the proposed value, computed with the manager's own
		// digester so that the digests match.
		byte[] hash = manager.digester.computeDigest(value);

		// Instance 20 is beyond the replica's range, so the PROPOSE is held back rather than
		// processed.
		assertFalse(manager.checkLimits(new MessageFactory(0).createPropose(20, 0, value)));
		// Replicas 0 to 2, three of the four, send WRITE and then ACCEPT for instance 20, making
		// it decidable.
		for (int sender = 0; sender < 3; sender++) {
			manager.checkLimits(new MessageFactory(sender).createWrite(20, 0, hash));
		}
		for (int sender = 0; sender < 3; sender++) {
			manager.checkLimits(new MessageFactory(sender).createAccept(20, 0, hash));
		}
		// Exactly one state request is expected, up to instance 19, the one before the decidable
		// instance 20.
		assertEquals(List.of(19), requestedStates);
	}

	private DefaultConsensusExecutionManager manager(int replica) {
		NodeIdentifier self = NodeIdentifier.node(replica);
		ReplicaGroupManager groupManager = new ReplicaGroupManager(
				DefaultFlexibleConfiguration.fromConfigurationDirectory(self, Paths.get("config/map")));
		StateSynchronizationTrigger stateTransfer = new StateSynchronizationTrigger() {
			public void requestState(int endCID) { requestedStates.add(endCID); }
			public void synchronizeReplicaState() {}
			public void requestServiceState(int endCID) {}
			public boolean isStateSynchronizationOngoing() { return false; }
		};
		return new DefaultConsensusExecutionManager(groupManager, null, null, null, stateTransfer, null,
				new NotOptimizingManager(self));
	}
}
