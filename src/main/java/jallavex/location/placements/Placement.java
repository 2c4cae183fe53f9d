/*
 * Contract for an assignment of nodes to locations. It offers lookup by node identifier or by
 * location, node and location sets, counts, membership tests, and a string form that can show a
 * count for each node. BijectivePlacement rejects a repeated node or location in addNode.
 */
package jallavex.location.placements;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.placements.ranking.NodeCount;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Placement extends Serializable {

	List<LocatedNode> getLocatedNodes();
	
	Set<NodeIdentifier> getNodes();
	
	Set<LocationIdentifier> getLocations();

	void addNode(LocatedNode node);

	LocatedNode getNode(NodeIdentifier node);

	LocatedNode getNode(LocationIdentifier location);

	int getNodeCount();

	boolean containsNode(NodeIdentifier node);

	boolean containsLocatedNode(LocatedNode node);

	boolean containsLocation(LocationIdentifier location);

	String toString(Map<NodeIdentifier, NodeCount> nodeCounts);

	@Override
	int hashCode();
	
}
