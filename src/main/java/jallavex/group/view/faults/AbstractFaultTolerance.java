/*
 * Shared base for the fault-tolerance models. It stores the model type, the node count n and the
 * configured fault count. Subclasses supply the quorum sizes and the largest fault count n nodes
 * can bear. getToleratedFaults caps the configured count at that largest value, and the counts of
 * correct nodes, toString and describe all build on it. Equality and hashing use the type, n and
 * the configured (uncapped) count.
 */
package jallavex.group.view.faults;

import de.evrevo.util.arguments.IntArguments;

public abstract class AbstractFaultTolerance implements AppliedFaultTolerance {

    private static final long serialVersionUID = -3618223613058686030L;

    protected final FaultToleranceType type;
    protected final int totalNodes;
    protected final int configuredToleratedFaults;
    
    public AbstractFaultTolerance(final FaultToleranceType type, final int totalNodes, final int toleratedFaults) {
    	this.type = type;
    	// The node count goes through IntArguments.intPositiveOrZero before it is stored. The
    	// fault count is stored as given and is only capped when read.
    	this.totalNodes = IntArguments.intPositiveOrZero(totalNodes);
        this.configuredToleratedFaults = toleratedFaults;
    }

    @Override
    public FaultToleranceType getType() {
		return type;
	}
    
    @Override
    public int getNumberOfNodes() {
    	return totalNodes;
    }
    
    @Override
    public int getNumberOfCorrectNodes() {
    	return totalNodes - getToleratedFaults();
    }
    
    @Override
    public int getConfiguredToleratedFaults() {
    	return configuredToleratedFaults;
    }
    
    /**
     * Uses the uncapped configured count, so the result can be below getNumberOfCorrectNodes.
     * Example, Byzantine with n=4 and configured 2: 4-2=2 here, but 4-1=3 there.
     */
    @Override
    public int getConfiguredNumberOfCorrectNodes() {
    	return totalNodes - getConfiguredToleratedFaults();
    }
    
    /**
     * Caps the configured count at the model's maximum. Example, Byzantine with n=4 and configured
     * 2: the maximum is (4-1)/3=1, so 1 is returned.
     */
    @Override
    public int getToleratedFaults() {
    	if (getMaximumToleratedFaults() < configuredToleratedFaults) {
    		return getMaximumToleratedFaults();
    	}
    	return configuredToleratedFaults;
    }

    @Override
	public String toString() {
		return String.format("%s (n=%d, f=%d) (majority=%d, equality=%d)", 
                this.getClass().getSimpleName(), totalNodes, getToleratedFaults(), getMajorityQuorum(), getEqualityQuorum());
	}
    
    public String describe() {
    	return String.format("%s [f: configured=%d, max=%d]", toString(), configuredToleratedFaults, getMaximumToleratedFaults());
    }
    
    /**
     * Builds a model of the same kind for a new node count and carries the configured count over,
     * so the cap is worked out again. Example, Crash with configured 2: n=3 gives f=1, and
     * derive(5) gives f=2.
     */
    @Override
    public abstract AppliedFaultTolerance derive(final int totalNodes);

    @Override
	public int hashCode() {
    	int result = 17;
		result = 37 * result + type.ordinal();
    	result = 37 * result + totalNodes;
    	result = 37 * result + configuredToleratedFaults;
		return result;
	}
	
    /**
     * Compares the type ordinal, so models of different kinds are never equal even when n and the
     * configured count match.
     */
    @Override
	public boolean equals(final Object o) {
    	if (o == this) return true;
    	if (!(o instanceof AbstractFaultTolerance)) return false;
    	AbstractFaultTolerance other = (AbstractFaultTolerance)o;
    	return type.ordinal() == other.type.ordinal()
    	    && totalNodes == other.totalNodes
            && configuredToleratedFaults == other.configuredToleratedFaults;
    }

}
