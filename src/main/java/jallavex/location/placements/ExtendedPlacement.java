/*
 * Placement split into active and passive parts, with node lists, location lists, counts and
 * membership tests for each part.
 */
package jallavex.location.placements;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.identity.LocationIdentifier;

import java.util.List;

public interface ExtendedPlacement extends Placement {
	
	List<LocatedNode> getActiveNodes();
	List<NodeIdentifier> getAssignedActiveNodes();
	List<LocationIdentifier> getAssignedActiveLocations();
	int getActiveNodeCount();
	boolean containsActiveNode(NodeIdentifier node);
	boolean containsActiveLocation(LocationIdentifier location);
	
	List<LocatedNode> getPassiveNodes();
	List<NodeIdentifier> getAssignedPassiveNodes();
	List<LocationIdentifier> getAssignedPassiveLocations();
	int getPassiveNodeCount();
	boolean containsPassiveNode(NodeIdentifier node);
	boolean containsPassiveLocation(LocationIdentifier location);
}
