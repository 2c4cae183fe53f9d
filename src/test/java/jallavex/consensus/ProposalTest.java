package jallavex.consensus;

import static org.junit.jupiter.api.Assertions.assertThrows;

import jallavex.CheckedJallaVexException;
import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;

import java.nio.ByteBuffer;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** A proposal value starts with a timestamp, the number of nonces and the number of messages. */
class ProposalTest {

	@Test
	void corruptedLengthFieldsRejectTheProposal() {
		ReplicaGroupManager groupManager = new ReplicaGroupManager(DefaultFlexibleConfiguration
				.fromConfigurationDirectory(NodeIdentifier.node(0), Paths.get("config/map")));
		byte[] negativeCount = ByteBuffer.allocate(16).putLong(0).putInt(0).putInt(-1).array();
		byte[] negativeSize = ByteBuffer.allocate(20).putLong(0).putInt(0).putInt(1).putInt(-5).array();
		byte[] truncated = ByteBuffer.allocate(12).putLong(0).putInt(0).array();

		assertThrows(CheckedJallaVexException.class, () -> new Proposal(negativeCount, groupManager));
		assertThrows(CheckedJallaVexException.class, () -> new Proposal(negativeSize, groupManager));
		assertThrows(CheckedJallaVexException.class, () -> new Proposal(truncated, groupManager));
	}
}
