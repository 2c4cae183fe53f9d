/*
 * Contract for scoring a Placement from per-location request counts, client-to-server latencies
 * and server-to-server latencies. Each instance yields an agreement latency and an average latency
 * per request, and instances are comparable to each other.
 */
package jallavex.location.placements;

import jallavex.location.latencies.ManyToManyLatencies;
import jallavex.location.latencies.OneToManyLatencies;
import jallavex.location.measurements.LocationRequestCount;

import java.io.Serializable;

public interface OldAverageLatencyCalculation extends Serializable, Comparable < OldAverageLatencyCalculation > {

	public Placement getPlacement();
	
	public void countRequests(LocationRequestCount locationCount, OneToManyLatencies clientServerLatencies);
	
	public int getAverageLatency();

	public void estimateAgreementLatency(ManyToManyLatencies serverLatencies);

	public int getAgreementLatency();
	
}
