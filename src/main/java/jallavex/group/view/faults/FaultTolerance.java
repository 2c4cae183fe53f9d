/*
 * Read-only quorum and node-count queries shared by every fault-tolerance model, plus its type;
 * serializable.
 */
package jallavex.group.view.faults;

import java.io.Serializable;

public interface FaultTolerance extends Serializable {

	public int getToleratedFaults();
    public int getMajorityQuorum();
    public int getEqualityQuorum();
    public int getSynchronizationQuorum();
    public int getNumberOfNodes();
    public int getNumberOfCorrectNodes();

    public FaultToleranceType getType();
    
}
