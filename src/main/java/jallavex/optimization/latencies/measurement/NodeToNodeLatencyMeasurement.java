/*
 * A node-to-node latency measurement that stores half of the supplied duration, inheriting the
 * rest of its state and accessors from the round-trip measurement.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;

public class NodeToNodeLatencyMeasurement extends NodeToNodeRoundTripLatencyMeasurement {

	private static final long serialVersionUID = 7420698830588365041L;
	/**
	 * Integer division rounds down, so a duration of 45 is stored as 22.
	 */
	public NodeToNodeLatencyMeasurement(NodeIdentifier source, NodeIdentifier target, int optimizationIteration, int correlationIdentifier,
			int duration) {
		super(source, target, optimizationIteration, correlationIdentifier, (duration / 2));
	}
	
	@Override
	public String toString() {
		return String.format("NodeToNodeLatencyMeasurement [target=%s, optimzationIteration=%d, correlationIdentifier=%d, duration=%d]", 
				target,
				optimizationIteration,
				correlationIdentifier,
				duration);
	}
}
