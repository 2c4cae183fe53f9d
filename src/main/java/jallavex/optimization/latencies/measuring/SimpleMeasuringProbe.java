/*
 * Carries a compact probe holding a sender id, iteration and correlation numbers and a reception
 * time, encoded as 20 big-endian bytes (three 4-byte ints and one 8-byte long). Unlike
 * MeasuringProbe it has no send time or target. Decoding with fromBytes stamps the reception time
 * with the local clock, and getResponseProbe builds an unreceived reply with the same numbers
 * under a new sender.
 */
package jallavex.optimization.latencies.measuring;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A probe carrying only its sender and, once received, its reception time.
 */
public class SimpleMeasuringProbe implements Serializable {

    private static final long serialVersionUID = -3540691091007855023L;
    protected static final int serializedSize = Integer.BYTES + Integer.BYTES + Integer.BYTES + Long.BYTES;

    protected final NodeIdentifier sender;
    protected final int optimizationIteration;
    protected final int correlationIdentifier;
    protected final long receptionTime;

    public SimpleMeasuringProbe(NodeIdentifier sender, int optimizationIteration, int correlationIdentifier) {
        this.sender = sender;
        this.optimizationIteration = optimizationIteration;
        this.correlationIdentifier = correlationIdentifier;
        // -1 marks a probe that has not been received yet.
        this.receptionTime = -1;
    }

    public SimpleMeasuringProbe(NodeIdentifier sender, int optimizationIteration, int correlationIdentifier, long endTime) {
        this.sender = sender;
        this.optimizationIteration = optimizationIteration;
        this.correlationIdentifier = correlationIdentifier;
        this.receptionTime = endTime;
    }

    public NodeIdentifier getSender() {
        return this.sender;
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

    @Override
    public String toString() {
        return String.format("%s (sender=%s, id=%d,%d, reception=%d)", getClass().getSimpleName(),
                sender.toString(), optimizationIteration, correlationIdentifier, receptionTime);
    }

    public byte[] getBytes() {
        return ByteBuffer.allocate(serializedSize)
                .putInt(sender.getIdentifier())
                .putInt(optimizationIteration)
                .putInt(correlationIdentifier)
                .putLong(receptionTime)
                .array();
    }

    public static SimpleMeasuringProbe fromBytes(byte[] bytes) {
        // A wrong length gives null rather than an exception, so callers must check for it.
        if (bytes.length != SimpleMeasuringProbe.serializedSize)
            return null;

        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        NodeIdentifier source = NodeIdentifier.node(buffer.getInt());
        int optimizationIteration = buffer.getInt();
        int correlationIdentifier = buffer.getInt();
        buffer.getLong();  // skip reception time

        // The encoded reception time is skipped and replaced by the decoding node's clock, marking
        // the probe as received.
        return new SimpleMeasuringProbe(source, optimizationIteration, correlationIdentifier,
                System.currentTimeMillis());
    }

    public SimpleMeasuringProbe getResponseProbe(NodeIdentifier sender) {
        // The reply carries the same iteration and correlation numbers under the given sender,
        // with the reception time reset to -1.
        return new SimpleMeasuringProbe(sender, optimizationIteration, correlationIdentifier);
    }
}
