/*
 * Pairs a node with a latency and orders by that latency. The static factory gives each replica
 * the largest replica-to-replica latency it has to any replica, itself included. It returns these
 * ascending, so the replica with the smallest worst-case step delay comes first.
 */
package jallavex.location.placements;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.SystemLatencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLatency implements Comparable< NodeLatency >, Serializable {

	private static final long serialVersionUID = 2018526715268596347L;
	protected static final Logger logger = LoggerFactory.getLogger(NodeLatency.class);
	
	protected final NodeIdentifier node;
	protected final int latency;
	
	public NodeLatency(NodeIdentifier node, int latency) {
		this.node = node;
		this.latency = latency;
	}

	public static Logger getLogger() {
		return logger;
	}

	public NodeIdentifier getNode() {
		return node;
	}

	public int getLatency() {
		return latency;
	}

	@Override
	public int compareTo(NodeLatency other) {
		// Only the latency is compared, so two different nodes with equal latency compare as 0.
		return Integer.compare(this.latency, other.latency);
	}
	
	/**
	 * For example, with A→A 0, A→B 20 and A→C 35, A gets 35. Any negative latency aborts the whole
	 * call and returns the immutable empty list, not a partial result. An empty replica list also
	 * gives an empty result.
	 */
	public static List<NodeLatency> createMaxStepDelayPerReplica(List<NodeIdentifier> replicas, SystemLatencies latencies) {
		List<NodeLatency> result = new ArrayList<>();
		
		// for each replica
		for (NodeIdentifier source : replicas) {
			logger.trace("Estimating step latency from {}.", source.getName());
			// The start value of -1 is always replaced, because the inner loop includes the source
			// itself and every accepted latency is at least 0.
			int maxDelayToOthers = -1;
			
			// find longest deliver-step ...
			for (NodeIdentifier target : replicas) {
				
				int delayToOthers = latencies.getReplicaLatency(source, target);
				if (delayToOthers < 0) {
					logger.error("Latency between {} and {} is invalid! Returning empty list!", source, target);
					return Collections.emptyList();
				}
				if (delayToOthers > maxDelayToOthers) {
					maxDelayToOthers = delayToOthers;
				}
				logger.trace("Delay between {} and {} is {} (max: {}).", source.getName(), target.getName(), delayToOthers, maxDelayToOthers);
			}
			// ... and use that one as value for the NodeLatency
			result.add(new NodeLatency(source, maxDelayToOthers));
			logger.trace("Adding NodeLatency {} for source {}.", new NodeLatency(source, maxDelayToOthers), source.getName());
		}
		// Sorting happens only after every replica has passed the validity check.
		Collections.sort(result);	// sort
		return result;
	}
}
