/*
 * Base for plain state storages that tracks the local node, a per-node logger and the highest
 * stored consensus instance. Subclasses raise that mark as they store states, and containment
 * checks compare against it alone.
 */
package jallavex.state.storage;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.state.ServiceState;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.replica.ReplicaState;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStateStorage<S extends ServiceState> implements StateStorage<S> {
	
	protected final Logger logger;
	protected final NodeIdentifier self;
	protected int lastStoredConsensusInstance;
	protected final ReplicaGroupManager groupManager;
	protected final CheckpointReceiver checkpointReceiver;
	
	public AbstractStateStorage(ReplicaGroupManager groupManager, CheckpointReceiver checkpointReceiver) {
		this.groupManager = Objects.requireNonNull(groupManager);
		this.self = groupManager.getNodeIdentifier();
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.checkpointReceiver = checkpointReceiver;
		// -1 marks an empty storage, so no instance, not even 0, is contained until a subclass
		// stores one.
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
		// Example: with last stored instance 3, instance 2 is contained and 4 is not; older
		// instances are never excluded here.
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
	public ReplicaState getReplicaState(int consensusInstance) {
		// Built from the current view only; the requested instance does not affect the result.
		return new ReplicaState(groupManager.getCurrentView());
	}

}
