package jallavex.state.snapshot;

/**
 * Represents a snapshot holding data.
 */
public interface Snapshot<T> {
	
	/**
	 * The data this snapshot holds, typed by the snapshot's parameter.
	 */
	public T getData();
	
}
