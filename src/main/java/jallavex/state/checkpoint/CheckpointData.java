package jallavex.state.checkpoint;

import jallavex.tom.util.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Encapsulates the data of the checkpoint, i.e. the snapshot and potentially the snapshot hash.
 *
 */
public class CheckpointData implements Serializable {

    private static final long serialVersionUID = -2843497081474824830L;
    // serialized checkpoint data
    protected final byte[] data;
    // hash of the checkpoint data
    protected final byte[] hash;

    /* ------------------------------------------------------------
     * CONSTRUCTION
     * ------------------------------------------------------------
     */
    
    
    /**
     * Default constructor, for serialization.
     */
    public CheckpointData() {
        // These are empty arrays, not null, so a default instance reports hasData() as true with
        // size 0.
        this.data = new byte[0];
        this.hash = new byte[0];
    }

    /**
     * Create from checkpoint data.
     *
     * @param data The serialized data, must not be {@code null}.
     * @param hash The hash of the serialized checkpoint data, must not be {@code null}.
     */
    public CheckpointData(byte[] data, byte[] hash) {
        Objects.requireNonNull(data);
        // The arrays are kept by reference, not copied, so later changes to the caller's arrays
        // show through here.
        this.data = data;
        Objects.requireNonNull(hash);
        this.hash = hash;
    }

    /**
     * Create from checkpoint hash.
     *
     * @param hash The hash of the serialized checkpoint data.
     */
    public CheckpointData(byte[] hash) {
        // In the hash-only form data stays null, so hasData() returns false and getData() returns
        // null.
        this.data = null;
        Objects.requireNonNull(hash);
        this.hash = hash;
    }
    
    
    /* ------------------------------------------------------------
     * ACCESS
     * ------------------------------------------------------------
     */
    
    
    /**
     * @return The serialized checkpoint data;
     */
    public byte[] getData() {
        return this.data;
    }
    
    /**
     *
     * @return {@code true} if this checkpoint comprises the checkpoint data, {@code false} otherwise.
     */
    public boolean hasData() {
        return this.data != null;
    }

    /**
     * @return The hash of the serialized checkpoint data. May or may not be empty.
     */
    public byte[] getHash() {
        return this.hash;
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the digest. A hash-only instance therefore equals a full
        // instance with the same hash.
        return Arrays.hashCode(this.hash);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CheckpointData)) {
            return false;
        }
        CheckpointData other = (CheckpointData) obj;
        return Arrays.equals(this.hash, other.hash);
    }

    @Override
    public String toString() {
        // A size of -1 marks a hash-only instance.
        return String.format("%s (Size: %d, Hash: %s)",
                this.getClass().getSimpleName(),
                this.hasData() ? this.data.length : -1, ByteUtils.encodeBase64(this.hash));
    }
}
