/*
 * Round-trips batches between BatchBuilder and BatchReader in three cases: signed requests with
 * nonces, unsigned requests without nonces, and a request read from one batch and then put into
 * another. Each case compares requests with deepEquals or by their serialized bytes, so any field
 * the builder drops or rewrites makes a test fail.
 */
package jallavex.tom.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.group.GroupViewIndex;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A batch made by BatchBuilder reads back through BatchReader with the same requests, and every
 * request carries the batch's timestamp, nonce count and seed.
 */
class BatchBuilderReaderTest {

	/**
	 * The content's first byte is the sequence number, so requests with different sequences also
	 * differ in content.
	 */
	private static TOMMessage request(int sender, int sequence, TOMMessageType type) {
		return new TOMMessage(sender, 1, sequence, 0, new byte[] { (byte) sequence, 2 },
				new GroupViewIndex(3, 1), type);
	}

	@Test
	void batchWithNoncesAndSignaturesKeepsRequestsAndSignatures() {
		TOMMessage signed = request(1001, 1, TOMMessageType.ORDERED_REQUEST);
		// Only the first request gets a signature, so a single batch must carry a signed entry and
		// an unsigned entry side by side.
		signed.serializedMessageSignature = new byte[] { 7, 7, 7 };
		TOMMessage unsigned = request(1002, 2, TOMMessageType.RECONFIG);
		List<TOMMessage> messages = List.of(signed, unsigned);

		// Per the assertions below, 16 comes back as the nonce count, 99 as the seed and 123456 as
		// the timestamp.
		byte[] batch = new BatchBuilder(5).makeBatch(messages, 16, 99L, 123456L, true);
		TOMMessage[] read = new BatchReader(batch, true).deserialiseRequests(null);

		assertEquals(messages.size(), read.length);
		for (int i = 0; i < read.length; i++) {
			assertTrue(messages.get(i).deepEquals(read[i]), read[i] + " differs from " + messages.get(i));
			assertEquals(123456L, read[i].timestamp);
			assertEquals(16, read[i].numOfNonces);
			assertEquals(99L, read[i].seed);
		}
		assertTrue(read[0].signed);
		assertArrayEquals(signed.serializedMessageSignature, read[0].serializedMessageSignature);
		// The unsigned request reads back with no signature bytes at all, not with an empty array.
		assertFalse(read[1].signed);
		assertNull(read[1].serializedMessageSignature);
	}

	@Test
	void batchWithoutNoncesOrSignaturesOmitsSeedAndSignatureSlots() {
		List<TOMMessage> messages = List.of(request(1001, 1, TOMMessageType.ORDERED_REQUEST),
				request(1003, 5, TOMMessageType.ORDERED_REQUEST));

		// This overload takes no seed argument; with zero nonces, each read request reports seed
		// 0.
		byte[] batch = BatchBuilder.DEFAULT.makeBatch(messages, 0, 77L, false);
		TOMMessage[] read = new BatchReader(batch, false).deserialiseRequests(null);

		assertEquals(messages.size(), read.length);
		for (int i = 0; i < read.length; i++) {
			assertTrue(messages.get(i).deepEquals(read[i]), read[i] + " differs from " + messages.get(i));
			assertEquals(77L, read[i].timestamp);
			assertEquals(0, read[i].numOfNonces);
			assertEquals(0L, read[i].seed);
		}
	}

	@Test
	void arrivedRequestIsBatchedInTheBytesItsClientSigned() {
		TOMMessage request = request(1001, 1, TOMMessageType.ORDERED_REQUEST);
		request.setProbe(new MeasuringProbe(NodeIdentifier.client(1001), NodeIdentifier.replica(0), 1, 1));
		// reading stamps the probe's reception time, so serializing the request anew would change its bytes
		TOMMessage arrived = new BatchReader(BatchBuilder.DEFAULT.makeBatch(List.of(request), 0, 1L, false), false)
				.deserialiseRequests(null)[0];

		// The second batch uses timestamp 2 instead of 1, yet the serialized request must stay the
		// same byte for byte.
		TOMMessage proposed = new BatchReader(BatchBuilder.DEFAULT.makeBatch(List.of(arrived), 0, 2L, false), false)
				.deserialiseRequests(null)[0];

		assertArrayEquals(arrived.serializedMessage, proposed.serializedMessage);
	}
}
