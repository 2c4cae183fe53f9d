package jallavex.state.snapshot;

/**
 * This is responsible for creating consistent copies of replica states.
 */
public interface Snapshotter<S extends Snapshot<T>, T> {
	
	/**
	 * Create a snapshot of the replica state.
	 * 
	 * @return A new replica state snapshot
	 */
	public S createSnapshot();
	
}
