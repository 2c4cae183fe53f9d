package jallavex.consensus.execution;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.NotOptimizingManager;
import jallavex.state.StateSynchronizationTrigger;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Replica 0 of config/map leads; it marks instance 0 as running before its own propose reaches
 * its acceptor, so the others' writes may come first.
 */
class DefaultConsensusExecutionManagerTest {

	@Test
	void writeBeforeTheLeadersOwnProposeWaitsForIt() {
		NodeIdentifier self = NodeIdentifier.node(0);
		ReplicaGroupManager groupManager = new ReplicaGroupManager(
				DefaultFlexibleConfiguration.fromConfigurationDirectory(self, Paths.get("config/map")));
		StateSynchronizationTrigger noStateTransfer = new StateSynchronizationTrigger() {
			public void requestState(int endCID) {}
			public void synchronizeReplicaState() {}
			public void requestServiceState(int endCID) {}
			public boolean isStateSynchronizationOngoing() { return false; }
		};
		DefaultConsensusExecutionManager manager = new DefaultConsensusExecutionManager(groupManager, null, null,
				null, noStateTransfer, null, new NotOptimizingManager(self));
		manager.setCurrentConsensus(0);

		assertFalse(manager.checkLimits(new MessageFactory(2).createWrite(0, 0, new byte[32])));
		assertTrue(manager.checkLimits(new MessageFactory(0).createPropose(0, 0, new byte[0])));
	}
}
