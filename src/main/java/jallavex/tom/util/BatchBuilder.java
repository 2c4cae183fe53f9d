package jallavex.tom.util;

import jallavex.tom.core.messages.TOMMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

/**
 * Serializes a batch of requests into the value of a proposal. Layout: timestamp (long), number
 * of nonces (int), seed (long, only if there are nonces), number of messages (int), then per
 * message its length (int) and bytes, followed, if signatures are used, by the signature length
 * (int, 0 if unsigned) and bytes.
 */
public class BatchBuilder {

	/** Builder for batches that carry no nonces. */
	public static final BatchBuilder DEFAULT = new BatchBuilder(0);

	private final Random rnd;

	public BatchBuilder(long seed) {
		this.rnd = new Random(seed);
	}

	/**
	 * Returns a new seed from which the nonces of a batch are generated.
	 */
	public synchronized long getSeedForBatch() {
		return rnd.nextLong();
	}

	public byte[] makeBatch(List<TOMMessage> messages, int numberOfNonces, long timestamp, boolean useSignatures) {
		return makeBatch(messages, numberOfNonces, numberOfNonces > 0 ? getSeedForBatch() : 0, timestamp, useSignatures);
	}

	public byte[] makeBatch(List<TOMMessage> messages, int numberOfNonces, long seed, long timestamp, boolean useSignatures) {
		byte[][] serialized = new byte[messages.size()][];
		byte[][] signatures = new byte[messages.size()][];
		int size = Long.BYTES + Integer.BYTES + (numberOfNonces > 0 ? Long.BYTES : 0) + Integer.BYTES;
		for (int i = 0; i < serialized.length; i++) {
			TOMMessage message = messages.get(i);
			serialized[i] = message.serializedMessage != null ? message.serializedMessage : serialize(message);
			signatures[i] = message.serializedMessageSignature;
			size += Integer.BYTES + serialized[i].length;
			if (useSignatures) {
				size += Integer.BYTES + (signatures[i] != null ? signatures[i].length : 0);
			}
		}
		ByteBuffer batch = ByteBuffer.allocate(size);
		batch.putLong(timestamp);
		batch.putInt(numberOfNonces);
		if (numberOfNonces > 0) {
			batch.putLong(seed);
		}
		batch.putInt(serialized.length);
		for (int i = 0; i < serialized.length; i++) {
			batch.putInt(serialized[i].length);
			batch.put(serialized[i]);
			if (useSignatures) {
				if (signatures[i] != null) {
					batch.putInt(signatures[i].length);
					batch.put(signatures[i]);
				} else {
					batch.putInt(0);
				}
			}
		}
		return batch.array();
	}

	private static byte[] serialize(TOMMessage message) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			message.wExternal(out);
		} catch (IOException cause) {
			throw new UncheckedIOException(cause);
		}
		return bytes.toByteArray();
	}
}
