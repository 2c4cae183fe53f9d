package jallavex.state.checkpoint;

import java.io.Serializable;

/**
 * Base class for defining a checkpoint. A checkpoint refers to the consensus instance of the last oderered
 * message included in the checkpointed state.
 *
 */
public class BaseCheckpointInfo implements Serializable {

    private static final long serialVersionUID = 1248356499039316841L;

    /**
     * -1 means no consensus instance has been decided yet. Any value below -1 is rejected.
     */
    protected final int consensusInstance;

    /* ------------------------------------------------------------
     * CONSTRUCTION
     * ------------------------------------------------------------
     */
    
    /**
     * Default constructor, for serialization.
     */
    public BaseCheckpointInfo() {
        // no consensus instance has been decided yet
        this.consensusInstance = -1;
    }

    /**
     * Create a new checkpoint instance.
     *
     * @param consensusInstance The consensus instance of the last ordered message in the checkpoint state. Must not
     *                          be less than -1.
     */
    public BaseCheckpointInfo(int consensusInstance) {
        // -1 stays valid as the nothing-decided marker, so only smaller values are rejected.
        if (consensusInstance < -1) {
            throw new IllegalArgumentException("Consensus instance must be positive!");
        }
        this.consensusInstance = consensusInstance;
    }


    /* ------------------------------------------------------------
     * ACCESS
     * ------------------------------------------------------------
     */
    
    /**
     * @return The consensus instance of the last message included in this checkpoint.
     */
    public int getConsensusInstance() {
        return consensusInstance;
    }

    @Override
    public int hashCode() {
        // The instance number itself is the hash, which matches equals because equals compares
        // nothing else.
        return this.consensusInstance;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // This uses instanceof, not a class check, so from this side any subclass with the same
        // instance compares equal.
        if (!(obj instanceof BaseCheckpointInfo)) {
            return false;
        }
        BaseCheckpointInfo other = (BaseCheckpointInfo) obj;
        return this.consensusInstance == other.consensusInstance;
    }

    @Override
    public String toString() {
        return String.format("%s (ConsensusInstance: %d)",
                this.getClass().getSimpleName(), this.consensusInstance);
    }
}
