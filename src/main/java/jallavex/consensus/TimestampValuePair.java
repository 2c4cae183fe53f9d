package jallavex.consensus;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A value written in the epoch given by the timestamp. The hashed value is only filled where a
 * digest of the value is needed; it takes no part in equality.
 */
public class TimestampValuePair implements Serializable {

    private static final long serialVersionUID = 3384527631907357148L;

    protected final int timestamp;
    protected final byte[] value;
    protected byte[] hashedValue = new byte[0];

    public TimestampValuePair(int timestamp, byte[] value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public byte[] getValue() {
        return value;
    }

    public byte[] getHashedValue() {
        return hashedValue;
    }

    public void setHashedValue(byte[] hashedValue) {
        this.hashedValue = hashedValue;
    }

    @Override
    public int hashCode() {
        return 31 * timestamp + Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TimestampValuePair)) {
            return false;
        }
        TimestampValuePair other = (TimestampValuePair) obj;
        return timestamp == other.timestamp && Arrays.equals(value, other.value);
    }
}
