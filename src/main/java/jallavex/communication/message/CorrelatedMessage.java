package jallavex.communication.message;

import jallavex.communication.ApiVersion;
import jallavex.identity.NodeIdentifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Simple implementation of a message that carries a correlation identifier.
 *
 */
public abstract class CorrelatedMessage extends BaseMessage{

    /**
     * Appended after the base fields in both the toBytes and the writeExternal formats.
     */
    protected long correlationIdentifier;

    public CorrelatedMessage() {
    }

    public CorrelatedMessage(MessageType type, ApiVersion version, NodeIdentifier node, long correlationIdentifier) {
        super(type, version, node);
        this.correlationIdentifier = correlationIdentifier;
    }

    /**
     * @return Returns the correlation identifier of the {@link CorrelatedMessage}.
     */
    public long getCorrelationIdentifier() {
        return correlationIdentifier;
    }

    /**
     * Writes additional fields specific to the message type.
     * @param oos The {@link ObjectOutputStream} output stream to write the message to.
     * @throws IOException Throws I/O Exceptions during writing.
     */
    @Override
    public void writeAdditionalFields(ObjectOutputStream oos) throws IOException{
        // Written last in toBytes, after writeFields has written the base fields.
        oos.writeLong(this.correlationIdentifier);
    }

    /**
     * Write the object to the given output.
     *
     * @param out The {@link ObjectOutput} to write the object to.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Must stay after super.writeExternal, because readExternal reads the long only after the
        // base fields.
        out.writeLong(this.correlationIdentifier);
    }

    /**
     * Read data into the message from the given input.
     *
     * @param in The {@link ObjectInput} to read from.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Order must match writeExternal: base fields first, then the correlation identifier.
        super.readExternal(in);
        this.correlationIdentifier = in.readLong();
    }
}
