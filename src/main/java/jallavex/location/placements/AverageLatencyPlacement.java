package jallavex.location.placements;

/**
 * Used to transfer latencies and corresponding placements.
 */
public class AverageLatencyPlacement {
	public Placement placement;
	public int latency;
	
	public AverageLatencyPlacement(Placement placement, int latency) {
		this.placement = placement;
		this.latency = latency;
	}
}
