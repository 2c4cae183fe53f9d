/*
 * Estimates latency for one placement in two stages. estimateAgreementLatency takes the largest
 * latency between any two distinct nodes and multiplies it by the step count. Each countRequests
 * call adds, weighted by its request count, that agreement value plus twice the largest
 * client-to-node latency. getAverageLatency divides the running total by the number of requests,
 * and compareTo orders by that average.
 */
package jallavex.location.placements;

import jallavex.location.LocatedNode;
import jallavex.location.latencies.ManyToManyLatencies;
import jallavex.location.latencies.OneToManyLatencies;
import jallavex.location.measurements.LocationRequestCount;

import java.util.List;

public class OldDefaultAverageLatencyCalculation implements OldAverageLatencyCalculation {

	private static final long serialVersionUID = 1611890804295749723L;
	
	/**
	 * Multiplier applied to the largest server-to-server latency.
	 */
	protected static final int agreementSteps = 3;
	
	protected final Placement placement;
	
	protected int estimatedAgreementLatency;
	protected long totalLatency;
	protected long requestCount;
	
	public OldDefaultAverageLatencyCalculation(Placement placement) {
		this.placement = placement;
		
		this.estimatedAgreementLatency = 0;
		this.totalLatency = 0;
		this.requestCount = 0;
	}
	
	@Override
	public void estimateAgreementLatency(ManyToManyLatencies serverLatencies) {
		List< LocatedNode > nodes = this.placement.getLocatedNodes();
		
		// find the max server-server latency
		int allServerToAllServerLatency = 0;
		// All ordered pairs are checked, so an asymmetric latency counts in whichever direction is
		// larger. With fewer than two nodes the estimate stays 0.
		for (int i = 0; i < nodes.size(); i++) {
			for (int j = 0; j < nodes.size(); j++) {
				if (i == j) {
					continue;
				}
				int latency = serverLatencies.getLatency(nodes.get(i).getLocation(), nodes.get(j).getLocation());
				if (latency > allServerToAllServerLatency) {
					allServerToAllServerLatency = latency;
				}
			}
		}
		// For example, a largest pair latency of 40 gives an agreement latency of 120.
		this.estimatedAgreementLatency = allServerToAllServerLatency * agreementSteps;
	}

	@Override
	public Placement getPlacement() {
		return this.placement;
	}
	
	@Override
	public void countRequests(LocationRequestCount requestCount, OneToManyLatencies clientServerLatencies) {
		List< LocatedNode > nodes = this.placement.getLocatedNodes();
		
		// find the max client-server latency
		int clientToAllServerLatency = 0;
		for (int i = 0; i < nodes.size(); i++) {
			int latency = clientServerLatencies.getLatency(nodes.get(i).getLocation());
			if (latency > clientToAllServerLatency) {
				clientToAllServerLatency = latency;
			}
		}
		// For example, agreement 120, largest client latency 30 and 10 requests add (120 + 2*30) *
		// 10 = 1800 to the total.
		this.totalLatency += (this.estimatedAgreementLatency + (2 * clientToAllServerLatency)) * requestCount.getRequestsCount();
		this.requestCount += requestCount.getRequestsCount();
	}

	@Override
	public int getAverageLatency() {
		// Returns -1 both for no requests and for a count beyond the int range, so compareTo ranks
		// such instances below any real average.
		if (this.requestCount <= 0) {
			// avoid divide-by-zero
			return -1;
		}
		if (this.requestCount > Integer.MAX_VALUE) {
			// avoid data loss
			return -1;
		}
		// Long division truncates; a total of 1805 over 10 requests gives 180.
		return (int)(this.totalLatency / this.requestCount);
	}
	
	@Override
	public int compareTo(OldAverageLatencyCalculation other) {
		// A null argument raises IllegalArgumentException, not NullPointerException.
		if (other == null) {
			throw new IllegalArgumentException("Other is null!");
		}
		return Integer.compare(this.getAverageLatency(), other.getAverageLatency());
	}
	
	@Override
	public int getAgreementLatency() {
		return estimatedAgreementLatency;
	}
}
