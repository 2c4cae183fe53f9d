package jallavex.state.storage;

import jallavex.state.ServiceState;
import jallavex.state.replica.OptimizedReplicaState;

/**
 * Responsible for storing consistent replica states that include optimization state.
 */
public interface OptimizedStateStorage<S extends ServiceState> extends StateStorage<S> {

	/**
	 * Narrows the return type so callers also get the optimization state.
	 */
	@Override
	public OptimizedReplicaState getReplicaState(int consensusInstance);

}
