/*
 * Checks that Proposal throws CheckedJallaVexException on malformed input, both when parsing a raw
 * value and when building one from a batch of requests. The raw values follow the layout in the
 * class comment: an 8-byte timestamp, a 4-byte nonce count and a 4-byte message count, followed by
 * data for each message. The group manager is built for replica 0 of config/map.
 */
package jallavex.consensus;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.evrevo.simulation.fluidity.workload.XmrRequests;
import jallavex.CheckedJallaVexException;
import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.util.BatchBuilder;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A proposal value starts with a timestamp, the number of nonces and the number of messages. */
class ProposalTest {

	@Test
	void corruptedLengthFieldsRejectTheProposal() {
		ReplicaGroupManager groupManager = new ReplicaGroupManager(DefaultFlexibleConfiguration
				.fromConfigurationDirectory(NodeIdentifier.node(0), Paths.get("config/map")));
		// 16 bytes: timestamp 0, no nonces, and a message count of -1.
		byte[] negativeCount = ByteBuffer.allocate(16).putLong(0).putInt(0).putInt(-1).array();
		// 20 bytes: one message is announced, and the int after the count, -5, is the negative
		// size.
		byte[] negativeSize = ByteBuffer.allocate(20).putLong(0).putInt(0).putInt(1).putInt(-5).array();
		// 12 bytes: the message count is missing, so reading it runs past the end.
		byte[] truncated = ByteBuffer.allocate(12).putLong(0).putInt(0).array();

		assertThrows(CheckedJallaVexException.class, () -> new Proposal(negativeCount, groupManager));
		assertThrows(CheckedJallaVexException.class, () -> new Proposal(negativeSize, groupManager));
		assertThrows(CheckedJallaVexException.class, () -> new Proposal(truncated, groupManager));
	}

	/** An optimization request is read back only as a class of the replication library or the JDK. */
	@Test
	void optimizationRequestOfAnotherClassRejectsTheProposal() throws Exception {
		ReplicaGroupManager groupManager = new ReplicaGroupManager(DefaultFlexibleConfiguration
				.fromConfigurationDirectory(NodeIdentifier.node(0), Paths.get("config/map")));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(content)) {
			// XmrRequests belongs to neither the replication library nor the JDK, so the rule in
			// the method comment rejects it.
			out.writeObject(new XmrRequests(1, 1, 0, false));
		}
		// The content is this Java-serialized object, so the proposal must read it back to handle
		// the OPTIMIZATION request.
		TOMMessage request = new TOMMessage(1, 0, 0, 0, content.toByteArray(), groupManager.getIndex(),
				TOMMessageType.OPTIMIZATION);

		assertThrows(CheckedJallaVexException.class,
				() -> new Proposal(List.of(request), groupManager, new BatchBuilder(0)));
	}
}
