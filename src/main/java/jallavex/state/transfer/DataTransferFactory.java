/*
 * Builds a DataTransfer for the given local node from its replica group manager.
 */
package jallavex.state.transfer;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;

public interface DataTransferFactory {

	public DataTransfer createDataTransfer(NodeIdentifier self, ReplicaGroupManager groupManager);

}
