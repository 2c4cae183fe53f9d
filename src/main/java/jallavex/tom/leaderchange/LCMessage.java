/*
 * Carries one leader-change step between replicas: a type code, a regency and a byte payload,
 * written after the sender header of the superclass. Equality and hashing use all four fields,
 * with the payload compared by content, so identical messages count once in hash-based sets.
 */
package jallavex.tom.leaderchange;

import jallavex.communication.SystemMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Objects;

/**
 * Message exchanged between replicas during a leader change, i.e. while synchronizing a new
 * coordination epoch. The type is one of 3 (STOP), 4 (STOPDATA), 5 (SYNC) and 8 (delivered only to
 * self); reg is the coordination epoch the message belongs to.
 */
public class LCMessage extends SystemMessage {

    protected int type;
    protected int reg;
    protected byte[] payload;

    public LCMessage() {
    }

    public LCMessage(int sender, int type, int reg, byte[] payload) {
        super(sender);
        this.type = type;
        this.reg = reg;
        // A null payload becomes an empty array, so messages built here never hold null.
        this.payload = payload == null ? new byte[0] : payload;
    }

    public int getType() {
        return type;
    }

    public int getReg() {
        return reg;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(type);
        out.writeInt(reg);
        // The array goes through Java serialization, so readExternal reads it back with readObject
        // and a cast; type and reg must stay in this order.
        out.writeObject(payload);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        type = in.readInt();
        reg = in.readInt();
        payload = (byte[]) in.readObject();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LCMessage)) {
            return false;
        }
        LCMessage other = (LCMessage) o;
        // Two STOPs from replica 2 for reg 5 with equal bytes in different arrays are equal.
        return sender == other.sender && type == other.type && reg == other.reg
                && Arrays.equals(payload, other.payload);
    }

    @Override
    public int hashCode() {
        // Uses the array's content hash, which keeps hashCode consistent with equals.
        return Objects.hash(sender, type, reg, Arrays.hashCode(payload));
    }

    @Override
    public String toString() {
        return String.format("%s (type %d, reg %d, %d byte payload) from %d",
                getClass().getSimpleName(), type, reg, payload != null ? payload.length : 0, sender);
    }
}
