/*
 * Immutable, serializable holder that bundles group synchronization data and consensus state
 * synchronization data with an isCoordinator flag.
 */
package jallavex.synchronization;

import java.io.Serializable;

public class TemporaryConsensusData implements Serializable {

    /**
     * Fixed so serialized instances stay readable as long as the serial form is unchanged.
     */
    private static final long serialVersionUID = 7051940605568762578L;
    
    protected final GroupSynchronization groupSynchronization;
    protected final ConsensusStateSynchronization consensusSynchronization;
    protected final boolean isCoordinator;

    /**
     * Serializing an instance also serializes both referenced objects, so their classes must be
     * serializable too.
     */
    public TemporaryConsensusData(GroupSynchronization groupSynchronization, ConsensusStateSynchronization consensusSynchronization, boolean isCoordinator) {
        this.groupSynchronization = groupSynchronization;
        this.consensusSynchronization = consensusSynchronization;
        this.isCoordinator = isCoordinator;
    }

    public GroupSynchronization getGroupSynchronization() {
        return groupSynchronization;
    }

    public ConsensusStateSynchronization getConsensusSynchronization() {
        return consensusSynchronization;
    }

    public boolean isCoordinator() {
        return isCoordinator;
    }

}
