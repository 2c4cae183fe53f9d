/*
 * Round-trips replica messages through Java object serialization and checks that consensus
 * accepts, leader change messages and forwarded requests come back with the fields their receivers
 * use. send and receive each write or read one object with ObjectOutputStream and
 * ObjectInputStream. The accept test also checks that the bytes signed before the proof and probe
 * were attached equal the bytes of a copy rebuilt from the received fields.
 */
package jallavex.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.GroupViewIndex;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.tom.core.messages.ForwardedMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.leaderchange.LCMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Replica-to-replica messages are Java-serialized by ServerCommunication#serializeMessages and read
 * back by ReceiverThread; each must keep what its receiver acts on.
 */
class ServerConnectionSerializationTest {

	/**
	 * Each call writes a fresh stream with its own header, so equal messages give equal byte
	 * arrays that can be compared directly.
	 */
	private static byte[] send(SystemMessage message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(message);
		}
		return bytes.toByteArray();
	}

	private static SystemMessage receive(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (SystemMessage) in.readObject();
		}
	}

	@Test
	void signedAcceptKeepsItsFieldsAndStaysVerifiable() throws Exception {
		// MessageFactory(2) makes replica 2 the sender; the accept is for consensus 10 in epoch 3
		// with the value 4, 5, 6.
		ConsensusMessage accept = new MessageFactory(2).createAccept(10, 3, new byte[] { 4, 5, 6 });
		// a local flag that must not change the signed bytes
		accept.setShouldMeasure(true);
		// FlexibleAcceptor#signMessage signs these bytes, then attaches the signature as proof
		byte[] signedBytes = send(accept);
		accept.setProof(new byte[] { 9, 9 });
		accept.setProbe(new MeasuringProbe(NodeIdentifier.replica(2), NodeIdentifier.replica(1), 1, 10));

		ConsensusMessage received = (ConsensusMessage) receive(send(accept));

		assertEquals(MessageFactory.ACCEPT, received.getType());
		assertEquals(10, received.getNumber());
		assertEquals(3, received.getEpoch());
		assertEquals(2, received.getSender());
		assertArrayEquals(accept.getValue(), received.getValue());
		assertArrayEquals((byte[]) accept.getProof(), (byte[]) received.getProof());
		// The probe must survive as well, with replica 1 as its target.
		assertEquals(NodeIdentifier.replica(1), received.getProbe().getTarget());
		// FlexibleDecision#isValid verifies the proof on the bytes of a copy rebuilt from these fields
		ConsensusMessage rebuilt = new ConsensusMessage(received.getType(), received.getNumber(),
				received.getEpoch(), received.getSender(), received.getValue());
		// The signed bytes were taken with the measure flag set and the rebuilt copy has it unset,
		// so equality also shows that the flag, the proof and the probe are left out of the bytes
		// that get signed.
		assertArrayEquals(signedBytes, send(rebuilt));
	}

	@Test
	void leaderChangeMessageKeepsTypeEpochSenderAndPayload() throws Exception {
		// The arguments are sender 1, type 3, reg 6 and the payload, as the assertions below read
		// them back.
		LCMessage stop = new LCMessage(1, 3, 6, new byte[] { 1, 2 });

		LCMessage received = (LCMessage) receive(send(stop));

		assertEquals(3, received.getType());
		assertEquals(6, received.getReg());
		assertEquals(1, received.getSender());
		assertArrayEquals(stop.getPayload(), received.getPayload());
	}

	@Test
	void forwardedRequestReachesCoordinatorUnchanged() throws Exception {
		// Client 1001, session 2, sequence 8 in view index 1, 1; deepEquals below compares the
		// whole request, not only its id.
		TOMMessage request = new TOMMessage(1001, 2, 8, 1, new byte[] { 3 }, new GroupViewIndex(1, 1),
				TOMMessageType.ORDERED_REQUEST);

		// The wrapper keeps the forwarding replica 3 as its own sender, apart from the client id
		// inside the request.
		ForwardedMessage received = (ForwardedMessage) receive(send(new ForwardedMessage(3, request)));

		assertEquals(3, received.getSender());
		assertTrue(request.deepEquals(received.getRequest()), () -> received.getRequest() + " differs from " + request);
	}
}
