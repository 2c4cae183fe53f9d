/*
 * Holds a measured duration from a source node to a target node, tagged with the optimization
 * iteration and correlation identifier passed up to the correlated measurement base, and reports
 * that duration as its result.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;

public class NodeToNodeRoundTripLatencyMeasurement extends CorrelatedLatencyMeasurement {
	
	private static final long serialVersionUID = 7420698830588365041L;
	
	protected final NodeIdentifier target;
	protected final int duration;
	
	public NodeToNodeRoundTripLatencyMeasurement(NodeIdentifier source, NodeIdentifier target, int optimizationIteration, int correlationIdentifier, int duration) {
		super(source, optimizationIteration, correlationIdentifier);
		this.target = target;
		this.duration = duration;
	}

	public NodeIdentifier getTarget() {
		return target;
	}

	public int getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return String.format("NodeToNodeLatencyMeasurement [target=%s, optimzationIteration=%d, correlationIdentifier=%d, duration=%d]", 
				target,
				optimizationIteration,
				correlationIdentifier,
				duration);
		}

	/**
	 * The result is the stored duration exactly as it was passed to this class's constructor, with
	 * no further scaling here.
	 */
	@Override
	public Integer getResult() {
		return duration;
	}
	
}
