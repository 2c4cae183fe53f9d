/*
 * Checks that a TOMMessage written through FlexibleNettyMessageEncoder on one EmbeddedChannel
 * comes out of FlexibleNettyMessageDecoder on another with the same content. Each test first
 * serializes the message into serializedMessage, as a sender does. Then transmit hands the single
 * outbound frame to the receiving channel. The decoder is given the sessions map of this test
 * instance, so the assertions can see whether decoding opened a client session. JUnit Jupiter
 * creates a new instance for each test, so sessions starts empty in each one.
 */
package jallavex.communication.client.netty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.group.GroupViewIndex;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.jupiter.api.Test;

/**
 * A TOMMessage framed by the encoder is read back by the decoder of the other side, as the client
 * and server pipeline factories wire them.
 */
class FlexibleNettyMessageCodecTest {

	private static final NodeIdentifier CLIENT = NodeIdentifier.client(1001);
	private static final NodeIdentifier REPLICA = NodeIdentifier.replica(0);

	/**
	 * Shared with every decoder built in transmit; a request decoded on the replica side is
	 * expected to leave the client's entry here.
	 */
	private final ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessions = new ConcurrentHashMap<>();

	@Test
	void signedRequestReachesReplicaWithItsSignatureAndOpensASession() throws IOException {
		TOMMessage request = new TOMMessage(CLIENT.getIdentifier(), 7, 42, 3, new byte[] { 1, 2, 3 },
				new GroupViewIndex(4, 2, 1), TOMMessageType.ORDERED_REQUEST);
		// The signature set next belongs to these bytes, so serializing comes first, and the
		// received serializedMessage is compared against them.
		serialize(request);
		request.serializedMessageSignature = new byte[] { 9, 8, 7, 6 };
		request.signed = true;

		// toClient is false, so the frame is decoded as a replica decodes what clients send.
		TOMMessage received = transmit(request, CLIENT, REPLICA, false);

		assertTrue(request.deepEquals(received), () -> received + " differs from " + request);
		assertTrue(request.getViewID().isEqual(received.getViewID()));
		// the transient id is rebuilt on reading, so the request is found in hashed request lists
		assertEquals(request.hashCode(), received.hashCode());
		assertTrue(received.signed);
		// the replica verifies the signature against exactly the bytes the client signed
		assertArrayEquals(request.serializedMessage, received.serializedMessage);
		assertArrayEquals(request.serializedMessageSignature, received.serializedMessageSignature);
		assertTrue(sessions.containsKey(CLIENT));
	}

	@Test
	void unsignedReplyReachesClientWithoutSignature() throws IOException {
		TOMMessage reply = new TOMMessage(REPLICA.getIdentifier(), 7, 42, 3, new byte[] { 5 },
				new GroupViewIndex(4, 2), TOMMessageType.REPLY);
		reply.setReplyServer(2);
		serialize(reply);

		// toClient is true, so the frame is decoded on the client side, which is expected to open
		// no session.
		TOMMessage received = transmit(reply, REPLICA, CLIENT, true);

		assertTrue(reply.deepEquals(received), () -> received + " differs from " + reply);
		assertFalse(received.signed);
		assertNull(received.serializedMessageSignature);
		assertTrue(sessions.isEmpty());
	}

	/** Serializes the message as the sending side does before writing it to a channel. */
	private static void serialize(TOMMessage message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			message.wExternal(out);
		}
		message.serializedMessage = bytes.toByteArray();
	}

	private TOMMessage transmit(TOMMessage message, NodeIdentifier from, NodeIdentifier to, boolean toClient) {
		EmbeddedChannel sender = new EmbeddedChannel(new FlexibleNettyMessageEncoder(from));
		// writeOutbound returns true only if something reached the outbound buffer, that is, if
		// the encoder produced a frame.
		assertTrue(sender.writeOutbound(message));
		ByteBuf frame = sender.readOutbound();
		EmbeddedChannel receiver = new EmbeddedChannel(
				new FlexibleNettyMessageDecoder(to, toClient, sessions, new ReentrantReadWriteLock()));
		assertTrue(receiver.writeInbound(frame));
		// Returns the first decoded object, or null if the frame produced none.
		return receiver.readInbound();
	}
}
