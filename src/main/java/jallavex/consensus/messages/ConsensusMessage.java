package jallavex.consensus.messages;

import jallavex.communication.SystemMessage;
import jallavex.optimization.latencies.measuring.MeasuringProbe;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * PROPOSE, WRITE or ACCEPT message of one epoch of a consensus instance (see MessageFactory for
 * the type values). The proof, e.g. the signature of an accept, is set after creation; a signature
 * covers the serialized form of the message while its proof and probe are still null.
 */
public class ConsensusMessage extends SystemMessage implements Cloneable {

    protected int type;
    protected int number;
    protected int epoch;
    protected byte[] value = null;
    protected Object proof;
    protected MeasuringProbe probe;
    /**
     * Local flag, never serialized: whether sending this message starts a latency measuring.
     */
    protected transient boolean shouldMeasure = false;

    public ConsensusMessage() {
    }

    /**
     * @param type    PROPOSE, WRITE or ACCEPT
     * @param number  consensus instance
     * @param epoch   epoch of the consensus instance
     * @param sender  replica sending the message
     * @param value   proposed value for PROPOSE, value digest otherwise
     */
    public ConsensusMessage(int type, int number, int epoch, int sender, byte[] value) {
        super(sender);
        this.type = type;
        this.number = number;
        this.epoch = epoch;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getNumber() {
        return number;
    }

    public int getEpoch() {
        return epoch;
    }

    public byte[] getValue() {
        return value;
    }

    public Object getProof() {
        return proof;
    }

    public void setProof(Object proof) {
        this.proof = proof;
    }

    public MeasuringProbe getProbe() {
        return probe;
    }

    public void setProbe(MeasuringProbe probe) {
        this.probe = probe;
    }

    public boolean getShouldMeasure() {
        return shouldMeasure;
    }

    public void setShouldMeasure(boolean shouldMeasure) {
        this.shouldMeasure = shouldMeasure;
    }

    public String getPaxosVerboseType() {
        switch (type) {
        case MessageFactory.PROPOSE:
            return "PROPOSE";
        case MessageFactory.WRITE:
            return "WRITE";
        case MessageFactory.ACCEPT:
            return "ACCEPT";
        default:
            return "";
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(type);
        out.writeInt(number);
        out.writeInt(epoch);
        out.writeObject(value);
        out.writeObject(proof);
        out.writeObject(probe != null ? probe.getBytes() : null);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        type = in.readInt();
        number = in.readInt();
        epoch = in.readInt();
        value = (byte[]) in.readObject();
        proof = in.readObject();
        // Decoding the probe marks it as received now, so its target can answer it.
        byte[] probeBytes = (byte[]) in.readObject();
        probe = probeBytes != null ? MeasuringProbe.fromBytes(probeBytes) : null;
    }

    /**
     * Shallow copy: value, proof and probe are shared with the original until replaced.
     */
    @Override
    public ConsensusMessage clone() {
        try {
            return (ConsensusMessage) super.clone();
        } catch (CloneNotSupportedException cause) {
            throw new AssertionError(cause);
        }
    }

    @Override
    public String toString() {
        return String.format("%s#%d-%d from %d", getPaxosVerboseType(), number, epoch, getSender());
    }
}
