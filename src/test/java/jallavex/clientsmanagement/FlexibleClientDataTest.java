/*
 * Tests how FlexibleClientData, built for client 1000 on replica 0 from a configuration directory,
 * tracks a client's sequence numbers and sessions and checks its signatures. The first test orders
 * sequences 5 to 9 through removeOrderedRequest and then expects 10 to be accepted and 9 refused.
 * The second expects a new session to discard a request parked in the old one. The third signs
 * with a freshly generated key pair and expects verifySignature to accept the signature.
 */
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlexibleClientDataTest {

	/**
	 * A replica that restarts learns a client's sequence 5 from a leader change, then the client's
	 * requests 6 to 9 only as decisions of the state it receives.
	 */
	@Test
	void requestsOrderedByStateTransferMoveTheClientsSequenceOn() {
		FlexibleClientData client = clientData(Paths.get("config/map"));
		AtomicInteger pending = new AtomicInteger();

		assertTrue(client.enqueue(request(5), false, pending));
		for (int sequence = 5; sequence <= 9; sequence++) {
			// Only sequence 5 was enqueued; removing 6 to 9 without enqueuing them must still move
			// the client's sequence on to 9.
			client.removeOrderedRequest(request(sequence), true);
		}

		TOMMessage next = request(10);
		assertTrue(client.enqueue(next, true, pending));
		assertTrue(client.pendingRequests.containsKey(next.getId()));
		// Sequence 9 is already ordered, so enqueuing it again is refused.
		assertFalse(client.enqueue(request(9), true, pending));
	}

	@Test
	void requestsParkedInAnOldSessionAreDroppedWithIt() {
		FlexibleClientData client = clientData(Paths.get("config/map"));
		AtomicInteger pending = new AtomicInteger();

		client.enqueue(request(7, 0), true, pending);
		// Sequence 2 arrives before 1 and is parked, then the client starts session 8.
		client.enqueue(request(7, 2), true, pending);
		client.enqueue(request(8, 0), true, pending);
		client.enqueue(request(8, 1), true, pending);

		// After the switch to session 8 only its sequences 0 and 1 may remain pending; the parked
		// request of session 7 with sequence 2 must be gone.
		assertTrue(client.getPendingRequests().stream().allMatch(request -> request.getSession() == 8),
				() -> "pending: " + client.getPendingRequests());
	}

	/** With a key pair per node, a client's signature is checked with that client's public key. */
	@Test
	void clientSignatureIsVerifiedWithTheClientsKey(@TempDir Path config) throws Exception {
		Files.copy(Paths.get("config/map/hosts.config"), config.resolve("hosts.config"));
		Files.writeString(config.resolve("system.config"), Files.readString(Paths.get("config/map/system.config"))
				.replace("system.communication.defaultkeys = true", "system.communication.defaultkeys = false"));
		Files.createDirectory(config.resolve("keys"));
		KeyPair clientKeys = null;
		// Keys are written for replicas 0 to 3 and client 1000 as Base64 of their X.509 and PKCS#8
		// encodings; only the client's pair is kept for signing.
		for (int id : new int[] { 0, 1, 2, 3, 1000 }) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(256);
			KeyPair keys = generator.generateKeyPair();
			Files.writeString(config.resolve("keys/publickey" + id), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
			Files.writeString(config.resolve("keys/privatekey" + id), Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
			if (id == 1000) clientKeys = keys;
		}
		FlexibleClientData client = clientData(config);

		byte[] message = "request".getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(clientKeys.getPrivate());
		signer.update(message);
		assertTrue(client.verifySignature(message, signer.sign()));
	}

	/** The data replica 0 keeps for client 1000. */
	private static FlexibleClientData clientData(Path config) {
		ReplicaGroupManager groupManager = new ReplicaGroupManager(DefaultFlexibleConfiguration
				.fromConfigurationDirectory(NodeIdentifier.node(0), config));
		// Client id 1000 matches the sender of every request built below.
		return new FlexibleClientData(groupManager, null, 1000, new PositiveVerifier());
	}

	private static TOMMessage request(int sequence) {
		// Requests default to session 7.
		return request(7, sequence);
	}

	private static TOMMessage request(int session, int sequence) {
		return new TOMMessage(1000, session, sequence, sequence, new byte[0], new GroupViewIndex(0, 0),
				TOMMessageType.ORDERED_REQUEST);
	}
}
