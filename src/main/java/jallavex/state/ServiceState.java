/*
 * Contract for a serializable service snapshot tied to a consensus instance and a node, exposing
 * its replica state, proof and data.
 */
package jallavex.state;

import jallavex.identity.NodeIdentifier;
import jallavex.state.replica.ReplicaState;
import jallavex.statemanagement.ApplicationState;

import java.io.Serializable;

public interface ServiceState extends Serializable, ApplicationState {

	public int getConsensusInstance();

	public NodeIdentifier getNode();

	public ReplicaState getReplicaState();

	public StateProof getProof();

	public StateData getData();

}
