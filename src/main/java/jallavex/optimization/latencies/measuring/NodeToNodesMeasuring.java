/*
 * Tracks one round of latency measurements from a source node to many targets, all sharing one
 * iteration and correlation number. initiateMeasuring records a per-target start time in
 * measurings and returns the probe to send; when that probe comes back received, finishMeasuring
 * checks it and stores the target's latency in results. Each target must be started before it is
 * finished and can be finished only once; every failure is logged and signalled by null. getResult
 * bundles whatever results exist so far.
 */
package jallavex.optimization.latencies.measuring;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measurement.NodeToNodeLatencyMeasurement;
import jallavex.optimization.latencies.measurement.OneToManyNodesLatencyMeasurement;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the latency from the own to multiple other nodes by sending a measurement probe to all targets.
 */
public class NodeToNodesMeasuring implements Serializable {

    private static final long serialVersionUID = -3540691091007855023L;

    protected final Logger logger;
    protected final NodeIdentifier source;
    protected final int optimizationIteration;
    protected final int correlationIdentifier;
    /**
     * Start times per target; entries are never removed here, so an entry also blocks a second
     * start for that target.
     */
    protected final Map<NodeIdentifier, NodeToNodeMeasuring> measurings;
    protected final Map<NodeIdentifier, NodeToNodeLatencyMeasurement> results;

    public NodeToNodesMeasuring(NodeIdentifier source, int optimizationIteration, int correlationIdentifier) {
        this.source = source;
        this.optimizationIteration = optimizationIteration;
        this.correlationIdentifier = correlationIdentifier;

        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName()
                + source.getIdentifier() + "#" + optimizationIteration + "." + correlationIdentifier);
        this.measurings = new HashMap<>();
        this.results = new HashMap<>();
    }

    public MeasuringProbe initiateMeasuring(NodeIdentifier target) {
        // A repeated start returns null and keeps the first start time, so the latency still
        // counts from the first initiation.
        if (this.measurings.containsKey(target)) {
            logger.error("Measurement to target {} with correlation identifier {} already started in iteration {}!",
                    target, correlationIdentifier, optimizationIteration);
            return null;
        }

        // The start time is taken here, separately from the send time the probe stamps in its own
        // constructor; the latency uses this one.
        this.measurings.put(target, new NodeToNodeMeasuring(source, optimizationIteration,
                correlationIdentifier, System.currentTimeMillis()));

        return new MeasuringProbe(source, target, optimizationIteration, correlationIdentifier);
    }

    public NodeToNodeLatencyMeasurement finishMeasuring(MeasuringProbe probe) {
        // Checked before the ongoing-measuring test, so a duplicate probe is reported as already
        // finished.
        if (results.containsKey(probe.getTarget())) {
            logger.error("Measurement to target {} with correlation identifier {} was already finished in iteration {}! " +
                    "Discarding probe {}.",
                    probe.getTarget(), correlationIdentifier, optimizationIteration, probe);
            return null;
        }

        if (!measurings.containsKey(probe.getTarget())) {
            logger.error("No ongoing measuring for probe {} found!", probe);
            return null;
        }

        if (probe.getOptimizationIteration() != optimizationIteration || probe.getCorrelationIdentifier() != correlationIdentifier) {
            logger.error("Measurement probe {} from {} does not match   correlation identifier {}.{}!",
                    probe, probe.getTarget(), correlationIdentifier, optimizationIteration);
            return null;
        }

        // A probe from the sending-side constructor still has reception time -1; only decoded or
        // received probes pass.
        if (probe.getReceptionTime() < 0) {
            logger.error("Measurement probe {} is invalid!", probe);
            return null;
        }

        // Latency is the reception time minus this node's start time, cast to int: started at 1000
        // and received at 1065 gives 65 ms.
        this.results.put(probe.getTarget(),
                measurings.get(probe.getTarget())
                        .getResult(probe.getTarget(), probe.getReceptionTime()));

        return this.results.get(probe.getTarget());
    }

    public OneToManyNodesLatencyMeasurement getResult() {
        // The map passed holds only finished targets; started but unanswered targets are not in
        // it.
        return new OneToManyNodesLatencyMeasurement(source, optimizationIteration, results);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("%s (%s, %d.%d)", getClass().getSimpleName(),
                source.getName(), optimizationIteration, correlationIdentifier));

        if (measurings.size() > 0) {
            String separator = "";
            sb.append(" startedMeasurings=[");
            for (NodeIdentifier target : measurings.keySet()) {
                sb.append(String.format("%s(%s, %d)", separator, target.getName(), measurings.get(target).startTime));
                separator = ", ";
            }
            sb.append("]");

            separator = "";
            sb.append(" finishedMeasurings=[");
            for (NodeToNodeLatencyMeasurement result : results.values()) {
                sb.append(String.format("%s(%s, %dms)", separator, result.getTarget().getName(), result.getDuration()));
                separator = ", ";
            }
            sb.append("]");
        }

        return sb.toString();
    }
}
