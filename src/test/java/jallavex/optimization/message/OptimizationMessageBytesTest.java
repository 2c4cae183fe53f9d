/*
 * Reads back the output of toBytes for two optimization message types and checks that the
 * iteration 7 given to the constructor follows the header.
 */
package jallavex.optimization.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jallavex.communication.message.BaseMessage;
import jallavex.identity.NodeIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.junit.jupiter.api.Test;

/** toBytes writes the type key, version, node id and node name, then the optimization iteration. */
class OptimizationMessageBytesTest {

	@Test
	void messagesWithOwnFieldsKeepTheIteration() throws Exception {
		assertEquals(7, iterationOf(new ClientLatenciesMessage(NodeIdentifier.node(0), 7, null)));
		assertEquals(7, iterationOf(new ProvisioningResultMessage(NodeIdentifier.node(0), 7, null)));
	}

	private static int iterationOf(BaseMessage message) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(message.toBytes()))) {
			// Skips the three ints and the name object of the header, in the order the class
			// comment gives, then reads the iteration.
			in.readInt();
			in.readInt();
			in.readInt();
			in.readObject();
			return in.readInt();
		}
	}
}
