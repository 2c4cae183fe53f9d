/*
 * Base for state storages whose replica states also carry optimization state. It keeps the local
 * node, a logger named by class plus node identifier, and the highest stored consensus instance,
 * which subclasses raise as they store states. Containment is judged only against that upper mark,
 * and checkIfContainedOrThrow turns a miss into an IllegalArgumentException that reports the
 * requested and the last stored instance.
 */
package jallavex.state.storage;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.state.OptimizationStateProvider;
import jallavex.state.ServiceState;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.replica.OptimizedReplicaState;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOptimizedStateStorage<S extends ServiceState> implements OptimizedStateStorage<S> {
	
	protected final Logger logger;
	protected final NodeIdentifier self;
	protected int lastStoredConsensusInstance;
	protected final ReplicaGroupManager groupManager;
	protected final CheckpointReceiver checkpointReceiver;
	protected final OptimizationStateProvider optimizationStateProvider;
	
	public AbstractOptimizedStateStorage(ReplicaGroupManager groupManager, CheckpointReceiver checkpointReceiver,
			OptimizationStateProvider optimizationStateProvider) {
		this.groupManager = Objects.requireNonNull(groupManager);
		this.self = groupManager.getNodeIdentifier();
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.checkpointReceiver = checkpointReceiver;
		this.optimizationStateProvider = optimizationStateProvider;
		// Starting at -1 means nothing is contained: isContained(0) is false until a subclass
		// stores a state and updates this field.
		this.lastStoredConsensusInstance = -1;
	}
	
	@Override
	public NodeIdentifier getNode() {
		return self;
	}
	
	@Override
	public int getLastStoredConsensusInstance() {
		return lastStoredConsensusInstance;
	}
	
	@Override
	public boolean isContained(int consensusInstance) {
		// No lower bound is checked. Example: with last stored instance 5, both 5 and -3 count as
		// contained, while 6 does not.
		return consensusInstance <= lastStoredConsensusInstance;
	}

	protected void checkIfContainedOrThrow(int consensusInstance) {
		if (!isContained(consensusInstance)) {
			throw new IllegalArgumentException(String.format(
					"State for consensus instance %d is not contained in this state storage. "
							+ "Last stored consensus instance is %d.",
					consensusInstance, lastStoredConsensusInstance));
		}
	}
	
	@Override
	public OptimizedReplicaState getReplicaState(int consensusInstance) {
		// The consensus instance is ignored; the result pairs the group's view and the provider's
		// optimization state as they are at call time.
		return new OptimizedReplicaState(groupManager.getCurrentView(), optimizationStateProvider.getState());
	}

}
