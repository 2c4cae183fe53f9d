package jallavex.communication;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectOutput;

/**
 * Base of all messages exchanged between processes. Only the sender travels on the wire;
 * authenticated is set locally by the receiving side.
 */
public abstract class SystemMessage implements Externalizable {

    /** The classes that messages between processes hold; reading a message refuses any other. */
    public static final ObjectInputFilter MESSAGE_CLASS_FILTER = ObjectInputFilter.Config.createFilter(
            "jallavex.**;provisioning.**;java.**;sun.security.**;org.slf4j.**;de.evrevo.util.log.**;!*");

    protected int sender;
    public transient boolean authenticated;

    public SystemMessage() {
    }

    public SystemMessage(int sender) {
        this.sender = sender;
    }

    public int getSender() {
        return sender;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(sender);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        sender = in.readInt();
    }
}
