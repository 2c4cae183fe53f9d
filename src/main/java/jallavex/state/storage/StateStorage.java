/*
 * Contract for a node's store of service states indexed by consensus instance. It reports the
 * range held, hands out states, replica states, proofs and state data for an instance, and adds
 * overloads without an instance or with an onlyLogs flag.
 */
package jallavex.state.storage;

import jallavex.identity.NodeIdentifier;
import jallavex.state.ServiceState;
import jallavex.state.StateData;
import jallavex.state.StateProof;
import jallavex.state.replica.ReplicaState;

public interface StateStorage<S extends ServiceState> {
	
	public NodeIdentifier getNode();
	
	public int getLastStoredConsensusInstance();
	
	public int getBaseConsensusInstance();
	
	/**
	 * The abstract storages answer this as instance <= last stored instance.
	 */
	public boolean isContained(int consensusInstance);
	
	public int setState(S state);
	
	public S getState(int consensusInstance);
	
	public S getState();
	
	public S getState(int consensusInstance, boolean onlyLogs);
	
	public S getState(boolean onlyLogs);
	
	public ReplicaState getReplicaState(int consensusInstance);
	
	public StateProof getStateProof(int consensusInstance);

	public StateData getStateData(int consensusInstance);
	
	public StateData getStateData(int consensusInstance, boolean onlyLogs);

}
