package jallavex.state.checkpoint;

/**
 * The checkpoint information is the meta data of the checkpoint: the consensus instance of the last included message
 * and the requests that have been decided after the checkpoint.
 *
 */
public class CheckpointInfo extends BaseCheckpointInfo {

    private static final long serialVersionUID = 1248356499039316841L;


    /**
     * This must not be null, because hashCode, equals and toString all dereference it.
     */
    protected final DecidedRequests decidedRequests;

    /* ------------------------------------------------------------
     * CONSTRUCTION
     * ------------------------------------------------------------
     */
    
    /**
     * Create checkpoint information for a checkpoint that will include no decided consensii.
     */
    public CheckpointInfo() {
        // The implicit super() sets the instance to -1, and the request set starts empty.
        this.decidedRequests = new DecidedRequestSet();
    }

    /**
     * Create a new checkpoint info.
     *
     * @param consensusInstance The consensus instance of the last ordered message in the checkpoint state. Must not
     *                          be less than -1.
     * @param decidedRequests All decisions that have been ordered in consensii after this checkpoint.
     */
    public CheckpointInfo(int consensusInstance, DecidedRequests decidedRequests) {
        super(consensusInstance);
        // The set is stored by reference. Requests added to it later change the results of equals
        // and hashCode.
        this.decidedRequests = decidedRequests;
    }

    /* ------------------------------------------------------------
     * ACCESS
     * ------------------------------------------------------------
     */
    
    /**
     * @return All requests that have been decided in consensii after this checkpoint.
     */
    public DecidedRequests getDecidedRequests() {
        return this.decidedRequests;
    }
    
    
    @Override
    public int hashCode() {
        int hash = 17;
        hash = 37 * hash + this.consensusInstance;
        // This covers the same two fields that equals compares: start at 17, then multiply by 37
        // and add each field.
        hash = 37 * hash + this.decidedRequests.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CheckpointInfo)) {
            return false;
        }
        CheckpointInfo other = (CheckpointInfo) obj;
        return this.consensusInstance == other.consensusInstance && this.decidedRequests.equals(other.decidedRequests);
    }

    @Override
    public String toString() {
        // Only the count is printed here. elaborate() lists every identifier, which can get long.
        return String.format("%s (ConsensusInstance: %d, %d decided requests)",
                this.getClass().getSimpleName(), this.consensusInstance, this.decidedRequests.size());
    }

    public String elaborate() {
        return String.format("%s (ConsensusInstance: %d, DecidedRequests: %s)",
                this.getClass().getSimpleName(), this.consensusInstance, this.decidedRequests.toString());
    }
}
