package jallavex.communication.message;

import jallavex.CheckedJallaVexException;

/**
 * Thrown when a message cannot be written to or read from bytes.
 */
public class MessageSerializationException extends CheckedJallaVexException {

    private static final long serialVersionUID = -2417934178562906131L;

    public MessageSerializationException(String message) {
        super(message);
    }

    public MessageSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
