package jallavex.tom.util;

import jallavex.UncheckedJallaVexException;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.tom.core.messages.TOMMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the requests of a batch written by {@link BatchBuilder}. Every request gets the batch's
 * timestamp, number of nonces and seed, its serialized form and, if present, its signature.
 */
public class BatchReader {

	private final ByteBuffer batch;
	private final boolean useSignatures;

	public BatchReader(byte[] batch, boolean useSignatures) {
		this.batch = ByteBuffer.wrap(batch);
		this.useSignatures = useSignatures;
	}

	/**
	 * The batch carries all it needs, so the group manager is not consulted.
	 */
	public TOMMessage[] deserialiseRequests(ReplicaGroupManager groupManager) {
		long timestamp = batch.getLong();
		int numberOfNonces = batch.getInt();
		long seed = numberOfNonces > 0 ? batch.getLong() : 0;
		numberOfNonces = Math.max(numberOfNonces, 0);
		TOMMessage[] requests = new TOMMessage[batch.getInt()];
		for (int i = 0; i < requests.length; i++) {
			byte[] messageBytes = new byte[batch.getInt()];
			batch.get(messageBytes);
			byte[] signature = null;
			if (useSignatures) {
				int signatureSize = batch.getInt();
				if (signatureSize > 0) {
					signature = new byte[signatureSize];
					batch.get(signature);
				}
			}
			TOMMessage message = new TOMMessage();
			try {
				message.rExternal(new DataInputStream(new ByteArrayInputStream(messageBytes)));
			} catch (IOException | ClassNotFoundException cause) {
				throw new UncheckedJallaVexException("Failed to deserialize batch", cause);
			}
			message.serializedMessage = messageBytes;
			message.serializedMessageSignature = signature;
			message.signed = signature != null;
			message.numOfNonces = numberOfNonces;
			message.seed = seed;
			message.timestamp = timestamp;
			requests[i] = message;
		}
		return requests;
	}
}
