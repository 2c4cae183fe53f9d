package jallavex.communication.message;

import jallavex.communication.ApiVersion;
import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

/**
 * Extends Serializable, so fields of implementations must themselves be serializable or marked
 * transient.
 */
public interface JallaVexMessage extends Serializable {

    /**
     * @see MessageType
     */
    MessageType getType();

    /**
     * @see ApiVersion
     */
    ApiVersion getVersion();

    /**
     * Information to identify originating
     * @see NodeIdentifier
     */
    NodeIdentifier getNode();

    /**
     * @return size of serialized message.
     */
    int getSize() throws MessageSerializationException;

    /**
     * Serializes message to byte[].
     */
    byte[] toBytes() throws MessageSerializationException;
}
