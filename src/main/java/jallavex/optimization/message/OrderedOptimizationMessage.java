/*
 * Wraps a serialized OptimizationMessage as a TOMMessage of type OPTIMIZATION, which travels with
 * the given sender, session, sequence, operation id and view index. extractOptimizationMessage
 * deserializes the content bytes back into the OptimizationMessage. Read failures come back as a
 * CheckedJallaVexException.
 */
package jallavex.optimization.message;

import jallavex.CheckedJallaVexException;
import jallavex.communication.SystemMessage;
import jallavex.group.GroupViewIndex;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class OrderedOptimizationMessage extends TOMMessage {

    /**
     * Leaves all TOMMessage fields at their defaults.
     */
    public OrderedOptimizationMessage() {}

    public OrderedOptimizationMessage(
            final int sender,
            final int session,
            final int sequence,
            final int operationId,
            final byte[] content,
            final GroupViewIndex viewIndex) {
        super(sender, session, sequence, operationId, content, viewIndex, TOMMessageType.OPTIMIZATION);
    }

    public OptimizationMessage extractOptimizationMessage() throws CheckedJallaVexException {
        // try-with-resources closes both streams on success and on failure. Content without a
        // valid serialization header fails in the ObjectInputStream constructor with an
        // IOException, which the catch wraps.
        try (final ByteArrayInputStream bais = new ByteArrayInputStream(getContent());
             final ObjectInputStream ois = new ObjectInputStream(bais)) {
            // Must be set before readObject. Classes the filter rejects cause an
            // InvalidClassException, which the catch below wraps like any other IOException.
            ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
            // A deserialized object that is not an OptimizationMessage throws ClassCastException,
            // which is not caught here.
            return (OptimizationMessage) ois.readObject();
        } catch (IOException | ClassNotFoundException cause) {
            throw new CheckedJallaVexException(String.format(
                    "Could not extract optimization message from message %s.", this), cause);
        }
    }
}
