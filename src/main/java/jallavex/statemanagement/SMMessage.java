package jallavex.statemanagement;

import jallavex.communication.SystemMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Message of the legacy state transfer. The type decides its receivers: 6, 7, 11 and 12 go to
 * the other replicas and 8 only to self.
 */
public abstract class SMMessage extends SystemMessage {

    protected int type;

    public SMMessage() {
    }

    public SMMessage(int sender, int type) {
        super(sender);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(type);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        type = in.readInt();
    }
}
