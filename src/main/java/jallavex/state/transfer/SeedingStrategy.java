package jallavex.state.transfer;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * SeedingStrategies specify how data is queried from replicas when performing state transfer.
 */
public interface SeedingStrategy extends Serializable {
	
	/**
	 * Tells whether this replica should send its state data along with its response.
	 * 
	 * @param node The replica
	 * @return True if the replica should send its state data, false otherwise
	 */
	public boolean sendWithData(NodeIdentifier node);
	
	/**
	 * Get a list of all replicas that were selected to seed the data, i.e., send their full state.
	 * 
	 * @return The seeders
	 */
	public List<NodeIdentifier> getSeeders();

}
