/*
 * Fault-tolerance model that also exposes the configured and maximum fault counts and can be
 * rebuilt for another node count.
 */
package jallavex.group.view.faults;

public interface AppliedFaultTolerance extends FaultTolerance {

	public int getConfiguredToleratedFaults();
	public int getConfiguredNumberOfCorrectNodes();
	public int getMaximumToleratedFaults();
	
    public AppliedFaultTolerance derive(final int totalNodes);

}
