/*
 * Carries a latency probe between two nodes as an immutable value and converts it to and from a
 * fixed 32-byte big-endian form. The sender builds it with the four-argument constructor, which
 * stamps the send time from the local clock and sets the reception time to -1. On the other side,
 * fromBytes or receive produces a new probe whose reception time is that node's clock at that
 * moment, and getProbeDelay yields the difference. Equality and hashing consider only the
 * iteration and correlation numbers, so probes to different targets with the same numbers compare
 * equal.
 */
package jallavex.optimization.latencies.measuring;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Represents a probe that is sent from a source node to a target node in order to measure the latency between
 * them. It carries the send time and, once received, the reception time of the probe.
 */
public class MeasuringProbe implements Serializable {

    private static final long serialVersionUID = -3540691091007855023L;
    /**
     * Length of the wire form: four 4-byte ints (source id, target id, iteration, correlation)
     * plus two 8-byte longs, 16 + 16 = 32 bytes.
     */
    protected static final int serializedSize = Integer.BYTES + Integer.BYTES + Integer.BYTES + Integer.BYTES + Long.BYTES + Long.BYTES;

    protected final NodeIdentifier source;
    protected final NodeIdentifier target;
    protected final int optimizationIteration;
    protected final int correlationIdentifier;
    protected final long sendTime;
    protected final long receptionTime;


    public MeasuringProbe(NodeIdentifier source, NodeIdentifier target, int optimizationIteration,
                          int correlationIdentifier) {
        this.source = source;
        this.target = target;
        this.optimizationIteration = optimizationIteration;
        this.correlationIdentifier = correlationIdentifier;
        // -1 marks a probe not yet received; getProbeDelay and the measuring classes test for a
        // negative reception time.
        this.receptionTime = -1;

        this.sendTime = System.currentTimeMillis();
    }

    public MeasuringProbe(NodeIdentifier source, NodeIdentifier target, int optimizationIteration,
                          int correlationIdentifier, long sendTime, long receptionTime) {
        this.source = source;
        this.target = target;
        this.optimizationIteration = optimizationIteration;
        this.correlationIdentifier = correlationIdentifier;
        this.sendTime = sendTime;
        this.receptionTime = receptionTime;
    }

    public NodeIdentifier getSource() {
        return this.source;
    }

    public NodeIdentifier getTarget() {
        return this.target;
    }

    public int getOptimizationIteration() {
        return optimizationIteration;
    }

    public int getCorrelationIdentifier() {
        return correlationIdentifier;
    }

    public long getReceptionTime() {
        return this.receptionTime;
    }

    public long getSendTime() {
        return this.sendTime;
    }

    @Override
    public String toString() {
        return String.format("%s (soure=%s, target=%s, id=%d,%d, sent=%d, received=%d)", getClass().getSimpleName(), source.getName(), target.getName(), optimizationIteration, correlationIdentifier, sendTime, receptionTime);
    }

    /**
     * Writes fields in exactly the order fromBytes reads them; node identifiers are reduced to
     * their integer ids, so only those ids travel.
     */
    public byte[] getBytes() {
        return ByteBuffer.allocate(serializedSize)
                .putInt(source.getIdentifier())
                .putInt(target.getIdentifier())
                .putInt(optimizationIteration)
                .putInt(correlationIdentifier)
                .putLong(sendTime)
                .putLong(receptionTime)
                .array();
    }

    public static MeasuringProbe fromBytes(byte[] bytes) {
        // Any other length, including an empty array, raises an exception rather than returning
        // null, unlike the other decoders here.
        if (bytes.length != MeasuringProbe.serializedSize)
            throw new IllegalArgumentException(String.format("Measuring probe must consist of %d bytes.",
                    MeasuringProbe.serializedSize));

        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        NodeIdentifier source = NodeIdentifier.node(buffer.getInt());
        NodeIdentifier target = NodeIdentifier.node(buffer.getInt());
        int optimizationIteration = buffer.getInt();
        int correlationIdentifier = buffer.getInt();
        long sendTime = buffer.getLong();
        buffer.getLong();  // skip reception time

        // The reception time becomes the decoding node's clock rather than the encoded value, so
        // decoding itself marks the probe as received.
        return new MeasuringProbe(source, target, optimizationIteration, correlationIdentifier,
                sendTime, System.currentTimeMillis());
    }

    /**
     * Returns a copy of this probe whose reception time is set to the current time.
     */
    public MeasuringProbe receive() {
        return new MeasuringProbe(this.source, this.target, this.optimizationIteration, this.correlationIdentifier,
                this.sendTime, System.currentTimeMillis());
    }

    @Override
    public int hashCode() {
        // Example: iteration 2 and correlation 5 give (17*37+2)*37+5 = 23352; source, target and
        // timestamps do not contribute, matching equals.
        int result = 17;
        result = 37 * result + optimizationIteration;
        result = 37 * result + correlationIdentifier;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MeasuringProbe)) return false;

        MeasuringProbe other = (MeasuringProbe) o;

        return this.optimizationIteration == other.optimizationIteration &&
                this.correlationIdentifier == other.correlationIdentifier;
    }

    public long getProbeDelay() {
        // Example: sent at 1000 and received at 1040 gives 40; a reception time of -1, or one
        // earlier than the send time, gives 0.
        if (sendTime >= 0 && receptionTime >= 0 && receptionTime >= sendTime)
            return receptionTime - sendTime;
        return 0L;
    }
}
