package provisioning.model;

import jallavex.communication.message.MessageSerializationException;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;

/**
 * A provisioning message representing one implementation of a message for the provisioning
 * protocol. All messages are {@link Serializable} for later easy network usage etc.
 */
public interface ProvisioningMessage extends Serializable {

	/**
	 * Get the {@link MessageType} of the specific message.
	 *
	 * @return The type of this message
	 */
	MessageType getType();

	/**
	 * Get the API version of the provisioning message protocol.
	 *
	 * @return The used API version.
	 */
	ApiVersion getVersion();

	/**
	 * Get the {@link NodeIdentifier} of the client.
	 *
	 * @return The client identifier.
	 */
	NodeIdentifier getClient();

	/**
	 * Get the {@link LocationIdentifier} of the backend the message is addressed to.
	 *
	 * @return The backend identifier.
	 */
	LocationIdentifier getBackend();

	/**
	 * Get the optimization iteration of the message and potential success message. If this value
	 * is set, the message is from a client who already knew an older optimization iteration. The
	 * optimization iteration of the result <b>MUST</b> be the same as of the request. This value
	 * is necessary because otherwise the optimization iteration isn't fully transparent for the
	 * node. It is also good for correlating messages after optimizations.
	 *
	 * @return The current optimization iteration key as integer.
	 */
	int getOptimizationIteration();

	/**
	 * Get the size of the message in bytes.
	 *
	 * @return The size of message in bytes.
	 * @throws MessageSerializationException
	 *             if serializing the message to calculate the size fails
	 */
	int getSize() throws MessageSerializationException;

	/*
	 * Careful when overwriting this method!
	 */
	/**
	 * Convert the message to a byte array. The result serves as cache and is used to calculate the
	 * {@link #getSize()}. <b>WARNING:</b> Don't change the serialized form since this will give a
	 * wrong value for {@link #getSize()}!
	 *
	 * @return The serialized form of this message
	 * @throws MessageSerializationException
	 *             if serializing to a byte array fails.
	 */
	byte[] toBytes() throws MessageSerializationException;
}
