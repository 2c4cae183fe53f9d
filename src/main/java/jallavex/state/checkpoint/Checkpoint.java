package jallavex.state.checkpoint;

import java.io.Serializable;

/**
 * A checkpoint: its meta data and its data.
 *
 */
public class Checkpoint implements Serializable {

    private static final long serialVersionUID = 4312970624355018623L;

    protected final CheckpointInfo info;
    protected final CheckpointData data;

    public Checkpoint(CheckpointInfo info, CheckpointData data) {
        this.info = info;
        this.data = data;
    }

    public CheckpointInfo getInfo() {
        return this.info;
    }

    public CheckpointData getData() {
        return this.data;
    }

    /**
     * @return The consensus instance of the last message included in this checkpoint.
     */
    public int getConsensusInstance() {
        return this.info.getConsensusInstance();
    }

    /**
     * @return The hash of the serialized checkpoint data.
     */
    public byte[] getHash() {
        return this.data.getHash();
    }

    @Override
    public String toString() {
        return String.format("%s (%s, %s)", this.getClass().getSimpleName(), this.info, this.data);
    }
}
