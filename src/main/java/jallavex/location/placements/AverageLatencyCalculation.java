/*
 * Contract for scoring a Placement by latency estimates taken from SystemLatencies: request
 * counting, an agreement latency, and an average latency, with instances comparable to each other.
 */
package jallavex.location.placements;

import jallavex.optimization.latencies.SystemLatencies;

import java.io.Serializable;

public interface AverageLatencyCalculation extends Serializable, Comparable < AverageLatencyCalculation > {

	public Placement getPlacement();
	
	public void countRequests(SystemLatencies latencies);
	
	public int getAverageLatency();

	public void estimateAgreementLatency(SystemLatencies latencies);

	public int getAgreementLatency();
	
}
