/*
 * Contract for collecting state data from replicas: addStateData feeds one node's data and reports
 * completion, after which getResult yields the chosen data.
 */
package jallavex.state.transfer;

import jallavex.identity.NodeIdentifier;
import jallavex.state.StateData;

public interface DataTransfer {

	public NodeIdentifier getSelf();
	
	public SeedingStrategy getSeeding();
	
	public int getRequiredQuorumSize();
	
	public boolean addStateData(NodeIdentifier node, StateData stateData);

	public boolean isStateDataTransferred();

	public StateData getResult();

}
