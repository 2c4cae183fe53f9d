/*
 * Maps a configuration key and counts to a model instance. Key parsing is left to
 * FaultToleranceType.fromConfiguration.
 */
package jallavex.group.view.faults;

public class FaultToleranceFactory {

	public static AppliedFaultTolerance fromConfiguration(final String configurationKey, final int totalNodes, final int configuredToleratedFaults) {
		switch (FaultToleranceType.fromConfiguration(configurationKey)) {
    	case CRASH_FAULT_TOLERANCE:
    		return new CrashFaultTolerance(totalNodes, configuredToleratedFaults);
    	case BYZANTINE_FAULT_TOLERANCE:
    		return new ByzantineFaultTolerance(totalNodes, configuredToleratedFaults);
    	// The no-fault model takes only the node count, so the configured fault count is dropped
    	// here.
    	case NO_FAULT_TOLERANCE:
        default:
    		return new NoFaultTolerance(totalNodes);
		}
	}

}
