package jallavex.optimization.latencies.measuring;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measurement.NodeToNodeLatencyMeasurement;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the latency from itself to another node, starting at the given start time.
 */
public class NodeToNodeMeasuring implements Serializable {

    private static final long serialVersionUID = -3540691091007855023L;

    protected final Logger logger;
    protected final NodeIdentifier source;
    protected final int optimizationIteration;
    protected final int correlationIdentifier;
    protected final long startTime;

    public NodeToNodeMeasuring(NodeIdentifier source, int optimizationIteration, int correlationIdentifier, long startTime) {
        this.source = source;
        this.optimizationIteration = optimizationIteration;
        this.correlationIdentifier = correlationIdentifier;

        // The logger name is suffixed with the source id, iteration and correlation id, e.g.
        // "...NodeToNodeMeasuring3#7.2". This gives each measuring its own log name.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName()
                + source.getIdentifier() + "#" + optimizationIteration + "." + correlationIdentifier);
        this.startTime = startTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Returns the latency to the given target, measured from the start time to the given end time.
     */
    public NodeToNodeLatencyMeasurement getResult(NodeIdentifier target, long endTime) {
        // The difference is narrowed to int: start 1000 and end 1042 give 42. A difference beyond
        // Integer.MAX_VALUE would wrap.
        return new NodeToNodeLatencyMeasurement(source, target, optimizationIteration, correlationIdentifier,
                (int) (endTime - startTime));
    }

    /**
     * Returns the latency to the target of the given probe, measured from the start time to the probe's
     * reception time, or null if the probe does not belong to this measuring or was not received.
     */
    public NodeToNodeLatencyMeasurement getResult(MeasuringProbe probe) {
        // Checks run in order: originator, then ids, then reception time. The first mismatch logs
        // and returns null. The probe's target is not checked and becomes the result's target.
        if (!source.equals(probe.getSource())) {
            logger.error("Probe originator {} of probe {} is not myself {}!", probe.getSource(), probe, source);
            return null;
        }

        if (probe.getOptimizationIteration() != optimizationIteration || probe.getCorrelationIdentifier() != correlationIdentifier) {
            logger.error("Measurement probe {} from {} does not match   correlation identifier {}.{}!",
                    probe, probe.getTarget(), correlationIdentifier, optimizationIteration);
            return null;
        }

        // -1 means the probe was never received.
        if (probe.getReceptionTime() < 0) {
            logger.error("Measurement probe {} is invalid!", probe);
            return null;
        }

        // Latency runs from this measuring's start time, not the probe's send time, to the probe's
        // reception time.
        return new NodeToNodeLatencyMeasurement(source, probe.getTarget(), optimizationIteration,
                correlationIdentifier, (int) (probe.getReceptionTime() - startTime));
    }

    @Override
    public String toString() {
        return String.format("NodeToNodeMeasuring [source=%s, optimizationIteration=%s, correlationIdentifier=%s, startTime=%s]",
                source, optimizationIteration, correlationIdentifier, startTime);
    }
}
