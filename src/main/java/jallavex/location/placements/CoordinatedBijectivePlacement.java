/*
 * Adds a chosen coordinator node to a bijective placement. The coordinator takes part in equality,
 * hashing and the string prefix. The copying constructor checks that the coordinator belongs to
 * the source placement and re-adds each node, so the uniqueness checks run again.
 */
package jallavex.location.placements;

import jallavex.UncheckedJallaVexException;
import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.placements.ranking.NodeCount;

import java.util.Map;
import java.util.Objects;

public class CoordinatedBijectivePlacement extends BijectivePlacement implements CoordinatedPlacement {

	private static final long serialVersionUID = 3877542446061777110L;
	
	protected final NodeIdentifier coordinator;
	
	public CoordinatedBijectivePlacement(Placement placement, NodeIdentifier coordinator) {
		// The membership check runs before any node is copied, so an invalid coordinator fails
		// with UncheckedJallaVexException without building a partial placement.
		if (!placement.containsNode(coordinator)) {
			throw new UncheckedJallaVexException("Coordinator must be part of the placemnt!");
		}
		this.coordinator = coordinator;
		for (LocatedNode node : placement.getLocatedNodes()) {
			this.addNode(node);
		}
	}
	
	/**
	 * Starts empty and does not check the coordinator, which may even be null; toString then
	 * prints "uncoordinated".
	 */
	public CoordinatedBijectivePlacement(NodeIdentifier coordinator) {
		this.coordinator = coordinator;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(coordinator, nodes);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof CoordinatedBijectivePlacement)) {
			return false;
		}
		CoordinatedBijectivePlacement other = (CoordinatedBijectivePlacement) o;
		// The same nodes with different coordinators are unequal, so one node-deployment can yield
		// several distinct coordinated placements.
		return Objects.equals(coordinator, other.coordinator)
				&& nodes.equals(other.nodes);
	}
	
	@Override
	public String toString(Map<NodeIdentifier, NodeCount> nodeCounts) {
		StringBuilder sb = new StringBuilder();
		// Produces a prefix such as "Placement (coordinator=n1) " followed by the bracketed node
		// list.
		sb.append(String.format("Placement (%s) ",
				coordinator == null ? "uncoordinated" : String.format("coordinator=%s", coordinator.getName())));
		
		return this
				.addNodesToString(sb, nodeCounts)
				.toString();
	}
	
	@Override
	public String toString() {
		// Passing null for nodeCounts prints nodes without counts.
		return this.toString(null);
	}
	
	@Override
	public NodeIdentifier getCoordinator() {
		return this.coordinator;
	}
}
