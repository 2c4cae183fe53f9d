/*
 * Contract for one state transfer tied to a consensus instance. Replica states, proofs and state
 * data are added per node, each add reports whether the transfer has finished, and afterwards the
 * service state and the agreed replica state can be read; timeOut ends the transfer early.
 */
package jallavex.state.transfer;

import jallavex.identity.NodeIdentifier;
import jallavex.state.ServiceState;
import jallavex.state.StateData;
import jallavex.state.StateProof;
import jallavex.state.replica.ReplicaState;

public interface StateTransfer<R extends ReplicaState, S extends ServiceState> {

	public StateTransferState getState();

	public int getConsensusInstance();

	public int getReplicaStateQuorumSize();

	public int getStateDataQuorumSize();

	public boolean isOnlyServiceState();

	public boolean addReplicaState(NodeIdentifier node, R replicaState);
	
	public boolean isReplicaStateSynchronized();
	
	public boolean addStateProof(NodeIdentifier node, StateProof proof);
	
	public boolean isStateProofVerified();
	
	public boolean addStateData(NodeIdentifier node, StateData stateData);
	
	public boolean isDataTransfered();
	
	public boolean isFinished();

	public boolean isActive();

	public S getResult();

	public R getReplicaState();
	
	public void timeOut();

}
