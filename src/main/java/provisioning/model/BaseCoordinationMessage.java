/*
 * Holds the header fields shared by every provisioning message and turns a message into bytes.
 * toBytes writes the header through writeFields and then the subclass payload through
 * writeAdditionalFields, both into one ObjectOutputStream. getSize serializes once and caches the
 * bytes in serializedMessage. The fromStream factories of the concrete messages read these fields
 * back in the same order, starting from the version, so writeFields and those readers must change
 * together.
 */
package provisioning.model;

import jallavex.communication.message.MessageSerializationException;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import com.google.common.base.MoreObjects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Objects;

/**
 * Base class for provisioning messages. Extending classes write their own
 * fields in {@link #writeAdditionalFields(ObjectOutputStream)}.
 */
public abstract class BaseCoordinationMessage implements ProvisioningMessage {
	private static final long serialVersionUID = -2148116202911919648L;

	protected final MessageType type;
	
	protected final ApiVersion version;
	
	protected final NodeIdentifier client;
	
	protected final LocationIdentifier backend;
	
	protected final int optimizationIteration;

	/**
	 * Filled on the first getSize call and never reset, so later calls report the length of that
	 * first serialization even if the payload objects change.
	 */
	protected byte[] serializedMessage;

	public BaseCoordinationMessage(MessageType type, ApiVersion version,
			NodeIdentifier client, LocationIdentifier backend,
			int optimizationIteration) {
		// Each reference argument is checked here so writeFields can dereference them without null
		// checks; optimizationIteration is not checked, so any int, including a negative one, is
		// accepted.
		Objects.requireNonNull(type, "Key must not be null!");
		this.type = type;
		
		Objects.requireNonNull(version, "Version must not be null!");
		this.version = version;
		
		Objects.requireNonNull(client, "Client must not be null!");
		this.client = client;
		
		Objects.requireNonNull(backend, "Backend must not be null!");
		this.backend = backend;
		
		this.optimizationIteration = optimizationIteration;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see provisioning.model.ProvisioningMessage#getType()
	 */
	@Override
	public MessageType getType() {
		return this.type;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see provisioning.model.ProvisioningMessage#getVersion()
	 */
	@Override
	public ApiVersion getVersion() {
		return this.version;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see provisioning.model.ProvisioningMessage#getClient()
	 */
	@Override
	public NodeIdentifier getClient() {
		return this.client;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see provisioning.model.ProvisioningMessage#getBackend()
	 */
	@Override
	public LocationIdentifier getBackend() {
		return this.backend;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see provisioning.model.ProvisioningMessage#getOptimizationIteration()
	 */
	@Override
	public int getOptimizationIteration() {
		return this.optimizationIteration;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see provisioning.model.ProvisioningMessage#getSize()
	 */
	@Override
	public int getSize() throws MessageSerializationException {
		if (this.serializedMessage == null) {
			this.serializedMessage = this.toBytes();
		}
		return this.serializedMessage.length;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see provisioning.model.ProvisioningMessage#toBytes()
	 */
	@Override
	public byte[] toBytes() throws MessageSerializationException {
		// The bytes are copied only after flush, so data still buffered in the ObjectOutputStream
		// is included; an IOException from writing or closing either stream is wrapped in a
		// MessageSerializationException.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
				this.writeFields(oos);
				this.writeAdditionalFields(oos);
				oos.flush();
				return baos.toByteArray();
			}
		} catch (IOException cause) {
			throw new MessageSerializationException("Serializing message failed!", cause);
		}
	}

	/**
	 * Writes the header in a fixed order: type key, version number, client identifier as an int,
	 * backend as an object, then the iteration. A subclass extends it by calling super first.
	 */
	public void writeFields(ObjectOutputStream oos) throws IOException {
		oos.writeInt(this.type.getKey());
		oos.writeInt(this.version.getVersion());
		oos.writeInt(this.client.getIdentifier());
		oos.writeObject(this.backend);
		oos.writeInt(this.optimizationIteration);
	}

	public abstract void writeAdditionalFields(ObjectOutputStream oos) throws IOException;

	@Override
	public String toString() {
		// serializedMessage holds a value only after getSize has run; before that it prints as
		// null.
		return MoreObjects.toStringHelper(this)
				.add("type", this.type)
				.add("version", this.version)
				.add("client", this.client)
				.add("backend", this.backend)
				.add("optimizationIteration", this.optimizationIteration)
				.add("serializedMessage", this.serializedMessage)
				.toString();
	}

}
