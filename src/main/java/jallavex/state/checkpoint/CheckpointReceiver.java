package jallavex.state.checkpoint;

/**
 * Callback invoked when a new checkpoint has been created.
 *
 */
public interface CheckpointReceiver {
    /**
     * Callback
     *
     * @param checkpoint The newly created checkpoint.
     */
    void onCheckpointCreated(Checkpoint checkpoint);
}
