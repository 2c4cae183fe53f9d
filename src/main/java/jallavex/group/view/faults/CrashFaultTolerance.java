/*
 * Crash model: at most (n-1)/2 faults are tolerated and a single answer is enough for equality.
 * Synchronization needs f+1 nodes.
 */
package jallavex.group.view.faults;

public class CrashFaultTolerance extends AbstractFaultTolerance {

    private static final long serialVersionUID = 1501501062659921027L;

	public CrashFaultTolerance(final int totalNodes, final int toleratedFaults) {
		super(FaultToleranceType.CRASH_FAULT_TOLERANCE, totalNodes, toleratedFaults);
    }

    /**
     * Plain majority of all nodes, independent of f. For example n=4 → 3 and n=5 → 3.
     */
    @Override
    public int getMajorityQuorum() {
    	return (totalNodes / 2) + 1;
    }

    @Override
    public int getEqualityQuorum() {
        return 1;
    }

    @Override
    public int getSynchronizationQuorum() {
    	return getToleratedFaults() + 1;
    }
    
    /**
     * Returns 0 for zero nodes. Otherwise n=5 → 2 and n=4 → 1.
     */
    @Override
    public int getMaximumToleratedFaults() {
        if (totalNodes < 1) return 0;
    	return (totalNodes - 1) / 2;
    }
    
    @Override
    public CrashFaultTolerance derive(final int totalNodes) {
    	return new CrashFaultTolerance(totalNodes, getConfiguredToleratedFaults());
    }

}
