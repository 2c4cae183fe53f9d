/*
 * Byzantine model: at most (n-1)/3 faults are tolerated. Equality needs f+1 matching nodes and
 * synchronization needs 2f+1, with f being the capped count. Example n=7: max 2, equality 3,
 * synchronization 5, majority (7+2)/2+1=5.
 */
package jallavex.group.view.faults;

public class ByzantineFaultTolerance extends AbstractFaultTolerance {

    private static final long serialVersionUID = 1501501062659921027L;

	public ByzantineFaultTolerance(final int totalNodes, final int toleratedFaults) {
		super(FaultToleranceType.BYZANTINE_FAULT_TOLERANCE, totalNodes, toleratedFaults);
    }

    @Override
    public int getMajorityQuorum() {
    	// Uses the capped fault count. For example, n=4, f=1 gives
    	// (4+1)/2+1=3.
    	return ((totalNodes + getToleratedFaults()) / 2) + 1;
    }

    @Override
    public int getEqualityQuorum() {
        return getToleratedFaults() + 1;
    }

    @Override
    public int getSynchronizationQuorum() {
    	return 2 * getToleratedFaults() + 1;
    }

    /**
     * Returns 0 when there are no nodes. Otherwise integer division gives, for example, n=4 → 1
     * and n=6 → 1.
     */
    @Override
    public int getMaximumToleratedFaults() {
        if (totalNodes < 1) return 0;
    	return (totalNodes - 1) / 3;
    }
    
    @Override
    public ByzantineFaultTolerance derive(final int totalNodes) {
    	return new ByzantineFaultTolerance(totalNodes, getConfiguredToleratedFaults());
    }

}
