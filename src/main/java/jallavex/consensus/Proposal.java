/*
 * Holds one batch of client requests both as serialized bytes and as the decoded TOMMessage array,
 * together with a digest of those bytes. One constructor starts from request objects and has the
 * BatchBuilder serialize them; the other parses received bytes back into messages, checking every
 * length against the bytes left. Both then split the requests into service messages (ordered
 * requests) and internal ones, and decode the content of optimization requests into
 * OptimizationMessage objects. Equality and hashing use only the digest, and print renders a
 * summary for the logs.
 */
package jallavex.consensus;

import jallavex.CheckedJallaVexException;
import jallavex.communication.SystemMessage;
import jallavex.group.GroupViewIndex;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.util.BatchBuilder;
import jallavex.tom.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Proposal implements Serializable {

	private static final long serialVersionUID = -7336541763693927513L;

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected final GroupViewIndex viewIndex;

	protected final byte[] value;

	protected final byte[] valueDigest;

	protected final TOMMessage[] deserializedValue;

	/**
	 * Count of distinct senders shown by print; being transient, it is 0 in a copy restored by
	 * Java deserialization.
	 */
	protected transient int numberOfClients;

	/**
	 * Seed and nonce count travel in the batch header, and the parsing constructor copies them
	 * onto each message it decodes.
	 */
	protected final long seed;

	protected final int numberOfNonces;

	protected final List<TOMMessage> serviceMessages;

	protected final List<TOMMessage> internalMessages;

	protected final List<OptimizationMessage> optimizationMessages;

	/**
	 * View index, nonce count and signature setting are read from the group manager at call time,
	 * so the batch reflects the configuration current when it is built.
	 */
	public Proposal(List<TOMMessage> requests, ReplicaGroupManager groupManager, BatchBuilder batchBuilder) throws CheckedJallaVexException {
		this.viewIndex = groupManager.getCurrentView().getIndex();
		this.serviceMessages = new ArrayList<>();
		this.internalMessages = new ArrayList<>();
		this.optimizationMessages = new ArrayList<>();
		this.numberOfNonces = groupManager.getConfiguration().getSecurityConfiguration().getNumberOfNonces();
		this.seed = batchBuilder.getSeedForBatch();
		// The decoded array keeps the caller's request order, which is the same order handed to
		// makeBatch.
		this.deserializedValue = requests.toArray(new TOMMessage[requests.size()]);
		// The current wall-clock time is embedded as the batch timestamp, and the last argument
		// asks for signatures to be included when the configured signature setting is non-zero.
		this.value = batchBuilder.makeBatch(requests,
				numberOfNonces, seed, System.currentTimeMillis(),
				groupManager.getConfiguration().getSecurityConfiguration().getUseSignatures() != 0);
		// The digest is taken over the full serialized batch, header included, so it identifies
		// exactly these bytes.
		this.valueDigest = groupManager.getConfiguration().getSecurityConfiguration().createDigester().computeDigest(value);
		Set<Integer> clients = new HashSet<>();
		for (TOMMessage request : requests) {
			clients.add(request.getSender());
			// Only ORDERED_REQUEST goes to serviceMessages; every other type is internal, and
			// OPTIMIZATION requests are decoded as well.
			switch (request.getReqType()) {
			case ORDERED_REQUEST:
				this.serviceMessages.add(request);
				break;
			default:
				this.internalMessages.add(request);
				if (request.getReqType() == TOMMessageType.OPTIMIZATION) {
					OptimizationMessage optimizationMessage = null;
					try (ByteArrayInputStream bais = new ByteArrayInputStream(request.getContent());
							ObjectInputStream ois = new ObjectInputStream(bais)) {
						// The class filter limits which classes the stream may instantiate while
						// reading the request content.
						ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
						optimizationMessage = (OptimizationMessage) ois.readObject();
					} catch (IOException | ClassNotFoundException cause) {
						// A request whose content cannot be read as an object aborts the whole
						// proposal.
						throw new CheckedJallaVexException("Could not extract optimization messages!", cause);
					}
					if (optimizationMessage != null) {
						this.optimizationMessages.add(optimizationMessage);
					}
				}
				break;
			}
		}
		this.numberOfClients = clients.size();
		logger.debug("Creating proposal with proposal view {}: {}", viewIndex, print(true));
	}

	/**
	 * Parses a batch laid out as: timestamp (8 bytes), nonce count (4), seed (8, present only when
	 * the count is positive), message count (4), then for each message a 4-byte size and its
	 * bytes, followed by a 4-byte signature size and the signature bytes when signatures are
	 * configured.
	 */
	public Proposal(byte[] value, ReplicaGroupManager groupManager) throws CheckedJallaVexException {
		this.viewIndex = groupManager.getCurrentView().getIndex();
		this.serviceMessages = new ArrayList<>();
		this.internalMessages = new ArrayList<>();
		this.optimizationMessages = new ArrayList<>();

		logger.debug("Reading in {} byte long proposal value.", value.length);
		this.value = value;
		// The digest is computed before any parsing, over the received bytes exactly as given.
		this.valueDigest = groupManager.getConfiguration().getSecurityConfiguration().createDigester().computeDigest(value);
		Random rnd = null;

		ByteBuffer proposalBuffer = ByteBuffer.wrap(value);
		long timestamp = readLong(proposalBuffer);
		int numberOfNonces = readInt(proposalBuffer);
		long seed = 0;
		// A zero or negative nonce count means no seed follows; a negative count is set to 0 so
		// later array sizes stay valid.
		if (numberOfNonces > 0) {
			seed = readLong(proposalBuffer);
			rnd = new Random(seed);
		} else {
			numberOfNonces = 0;
		}
		// With 40 bytes left after this count, at most 10 messages pass the check below; a
		// negative count fails it as well, before it can size the array.
		int numberOfMessages = readInt(proposalBuffer);
		// Every message takes at least its four-byte length field.
		if (numberOfMessages < 0 || numberOfMessages > proposalBuffer.remaining() / Integer.BYTES) {
			throw new CheckedJallaVexException("Failed to deserialize batch", new IllegalArgumentException("Invalid number of messages: " + numberOfMessages));
		}
		logger.debug("Deserializing {} messages.", numberOfMessages);
		TOMMessage[] requests = new TOMMessage[numberOfMessages];
		Set<Integer> clients = new HashSet<>();
		for (int i = 0; i < numberOfMessages; i++) {
			int messageSize = readInt(proposalBuffer);
			// Rejecting sizes larger than what remains keeps a corrupt length from allocating a
			// huge array or reading past the buffer.
			if (messageSize < 0 || messageSize > proposalBuffer.remaining()) {
				throw new CheckedJallaVexException("Failed to deserialize batch", new IllegalArgumentException("Invalid message size: " + messageSize));
			}
			byte[] messageBytes = new byte[messageSize];
			proposalBuffer.get(messageBytes);
			byte[] signature = null;
			if (groupManager.getConfiguration().getSecurityConfiguration().getUseSignatures() != 0) {
				// A size of zero or less leaves signature null and consumes no bytes; only sizes
				// beyond the remaining bytes are rejected.
				int sigSize = readInt(proposalBuffer);
				if (sigSize > proposalBuffer.remaining()) {
					throw new CheckedJallaVexException("Failed to deserialize batch", new IllegalArgumentException("Invalid signature size: " + sigSize));
				}
				if (sigSize > 0) {
					signature = new byte[sigSize];
					proposalBuffer.get(signature);
				}
			}
			byte[] nonces = new byte[numberOfNonces];
			if (nonces.length > 0) {
				rnd.nextBytes(nonces); // generate the nonces
			}
			try {
				// rExternal decodes the message fields; any failure, including a runtime one, is
				// wrapped as a batch deserialization error.
				DataInputStream ois = new DataInputStream(new ByteArrayInputStream(messageBytes));
				TOMMessage message = new TOMMessage();
				message.rExternal(ois);
				// The raw bytes and signature stay on the message, and the batch-wide nonce count,
				// seed and timestamp are copied onto every message of the batch.
				message.serializedMessage = messageBytes;
				message.serializedMessageSignature = signature;
				message.numOfNonces = numberOfNonces;
				message.seed = seed;
				message.timestamp = timestamp;
				requests[i] = message;
			} catch (Exception cause) {
				throw new CheckedJallaVexException("Failed to deserialize batch", cause);
			}
			// Same service, internal and optimization split as in the list-based constructor.
			switch (requests[i].getReqType()) {
			case ORDERED_REQUEST:
				this.serviceMessages.add(requests[i]);
				break;
			default:
				this.internalMessages.add(requests[i]);
				if (requests[i].getReqType() == TOMMessageType.OPTIMIZATION) {
					OptimizationMessage optimizationMessage = null;
					try (ByteArrayInputStream bais = new ByteArrayInputStream(requests[i].getContent());
							ObjectInputStream ois = new ObjectInputStream(bais)) {
						ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
						optimizationMessage = (OptimizationMessage) ois.readObject();
					} catch (IOException | ClassNotFoundException cause) {
						throw new CheckedJallaVexException("Could not extract optimization messages!", cause);
					}
					if (optimizationMessage != null) {
						this.optimizationMessages.add(optimizationMessage);
					}
				}
				break;
			}
			clients.add(requests[i].getSender());
		}
		// seed and numberOfNonces are assigned from the locals, which may have been set to 0
		// above.
		this.numberOfClients = clients.size();
		this.seed = seed;
		this.numberOfNonces = numberOfNonces;
		this.deserializedValue = requests;
		logger.debug("Reading in {} byte long proposal value with proposal view {}: {}", value.length, viewIndex, print(true));
	}

	/**
	 * Checking the remaining length first makes a truncated proposal raise the checked exception
	 * instead of the runtime BufferUnderflowException that getInt would throw.
	 */
	private static int readInt(ByteBuffer buffer) throws CheckedJallaVexException {
		if (buffer.remaining() < Integer.BYTES) {
			throw new CheckedJallaVexException("Failed to deserialize batch", new IllegalArgumentException("Proposal is truncated"));
		}
		return buffer.getInt();
	}

	/**
	 * Same truncation check, for 8-byte values.
	 */
	private static long readLong(ByteBuffer buffer) throws CheckedJallaVexException {
		if (buffer.remaining() < Long.BYTES) {
			throw new CheckedJallaVexException("Failed to deserialize batch", new IllegalArgumentException("Proposal is truncated"));
		}
		return buffer.getLong();
	}

	/**
	 * Stamps one nanoTime value as the decision time on the first request and on the first service
	 * message, which may be the same object.
	 */
	public void onDecision() {
		long decisionTime = System.nanoTime();
		if (getFirstRequest() != null) {
			getFirstRequest().decisionTimeNs = decisionTime;
		}
		if (this.serviceMessages != null && this.serviceMessages.size() > 0) {
			this.serviceMessages.get(0).decisionTimeNs = decisionTime;
		}
	}

	public GroupViewIndex getViewIndex() {
		return viewIndex;
	}

	public long getSeed() {
		return seed;
	}

	public int getNumberOfNonces() {
		return numberOfNonces;
	}

	public byte[] getValue() {
		return value;
	}

	public byte[] getValueDigest() {
		return valueDigest;
	}

	public TOMMessage[] getDeserializedValue() {
		return deserializedValue;
	}

	public int getBatchSize() {
		// -1 signals that no decoded array exists, as distinct from an empty batch of 0.
		return deserializedValue == null ? -1 : deserializedValue.length;
	}

	public TOMMessage getFirstRequest() {
		// An empty batch logs an error and yields null, so callers such as onDecision must check
		// the result.
		if (deserializedValue == null || deserializedValue.length < 1) {
			logger.error("There is no first request!!!");
			return null;
		}
		return deserializedValue[0];
	}

	public List<TOMMessage> getServiceMessages() {
		return serviceMessages;
	}

	public List<TOMMessage> getInternalMessages() {
		return internalMessages;
	}

	public List<OptimizationMessage> getOptimizationMessages() {
		return optimizationMessages;
	}

	public boolean containsOptimizationMessage() {
		return this.optimizationMessages.size() > 0;
	}

	private transient String cachedToString = null;

	@Override
	public String toString() {
		return print(true);
	}

	public String print(boolean shortened) {
		if (shortened && cachedToString != null) {
			return cachedToString;
		}
		String valueString = "";
		// The value excerpt is built only when info logging is enabled; otherwise only the digest
		// is shown.
		if (logger.isInfoEnabled()) {
			String base64Value = ByteUtils.encodeBase64(value);
			// Long encodings keep their first 15 and last 16 characters, so a 100-character string
			// reports 68 chars omitted.
			if (base64Value.length() > 32) {
				base64Value = String.format("%s [... %d chars omitted ...] %s", base64Value.substring(0, 15), (base64Value.length() - 32), base64Value.substring(base64Value.length() - 16));
			}
			valueString = String.format("value: %s, digest: %s", base64Value, ByteUtils.encodeBase64(valueDigest));
		} else {
			valueString = String.format("digest: %s", ByteUtils.encodeBase64(valueDigest));
		}
		StringBuilder requests = new StringBuilder("");
		String concatenator = "";
		// In short form, a batch that is empty or holds more than 10 requests is summarised by its
		// counts; 1 to 10 requests are listed one by one as
		// sender::id::sequence::operationId::viewID.
		if (shortened && (deserializedValue.length <= 0 || deserializedValue.length > 10)) {
			requests.append(String.format(" [%d requests of %d clients]", deserializedValue.length, numberOfClients));
		} else {
			requests.append(" [");
			for (TOMMessage request : deserializedValue) {
				requests.append(concatenator);
				requests.append(String.format("%s::%d::%d::%d::%s", NodeIdentifier.node(request.getSender()), request.getId(), request.getSequence(), request.getOperationId(), request.getViewID()));
				concatenator = ", ";
			}
			requests.append("]");
		}
		return String.format("%s %s (%s, requests: %d total / %d service / %d internal / %d optimizations)%s", getClass().getSimpleName(), viewIndex.toString(), valueString, deserializedValue.length, serviceMessages.size(), internalMessages.size(), optimizationMessages.size(), requests.toString());
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the digest, so proposals with identical bytes match even when
		// built by different constructors or under different view indexes.
		return Arrays.hashCode(valueDigest);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Proposal)) {
			return false;
		}
		Proposal other = (Proposal) o;
		return Arrays.equals(valueDigest, other.valueDigest);
	}

}
