/*
 * Model with no tolerated faults. The configured count is fixed at 0. Every quorum except the
 * majority quorum is 1, and derive keeps that for any node count.
 */
package jallavex.group.view.faults;

public class NoFaultTolerance extends AbstractFaultTolerance {

    private static final long serialVersionUID = 1501501062659921027L;

	public NoFaultTolerance(final int totalNodes) {
		super(FaultToleranceType.NO_FAULT_TOLERANCE, totalNodes, 0);
    }

	/**
	 * Overridden to return 0 directly instead of capping.
	 */
	@Override
    public int getToleratedFaults() {
    	return 0;
    }
	
    /**
     * Majority of all nodes, for example n=4 → 3.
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
    public int getMaximumToleratedFaults() {
    	return 0;
    }
    
    @Override
    public int getSynchronizationQuorum() {
    	return 1;
    }

    @Override
    public NoFaultTolerance derive(final int totalNodes) {
    	return new NoFaultTolerance(totalNodes);
    }

}
