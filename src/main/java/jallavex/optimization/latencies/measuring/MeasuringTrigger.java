/*
 * Wraps a single iteration number that tells a node to start a measurement, encoded as one 4-byte
 * big-endian int.
 */
package jallavex.optimization.latencies.measuring;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Instructs a node to initiate a latency measurement with the given {@link #optimizationIteration} identifier.
 */
public class MeasuringTrigger implements Serializable {

    private static final long serialVersionUID = 7151660446952368973L;

    protected final int optimizationIteration;

    public MeasuringTrigger(int optimizationIteration) {
        this.optimizationIteration = optimizationIteration;
    }

    public int getOptimizationIteration() {
        return optimizationIteration;
    }

    public byte[] getBytes() {
        return ByteBuffer.allocate(Integer.BYTES)
                .putInt(optimizationIteration).array();

    }

    public static MeasuringTrigger fromBytes(byte[] bytes) {
        // Returns null instead of throwing when the array is not exactly 4 bytes long, so callers
        // must check the result.
        if (bytes.length != Integer.BYTES)
            return null;

        return new MeasuringTrigger(ByteBuffer.wrap(bytes).getInt());
    }
}
