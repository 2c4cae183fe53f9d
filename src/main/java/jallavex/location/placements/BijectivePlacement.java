/*
 * Holds a one-to-one mapping between nodes and locations in two maps that addNode fills together,
 * one keyed by node identifier and one keyed by location. Either side can then be used for lookup.
 * Equality and hashing look only at the node map. The string forms list the nodes sorted, so the
 * output does not depend on the order in which nodes were added.
 */
package jallavex.location.placements;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.placements.ranking.NodeCount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BijectivePlacement implements Placement {

	private static final long serialVersionUID = 3877542446061777110L;
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * The LinkedHashMap keeps insertion order, so getLocatedNodes and getNodes return nodes in the
	 * order they were added. This map is the only state compared by equals and hashCode.
	 */
	protected final Map< NodeIdentifier, LocatedNode > nodes = new LinkedHashMap< NodeIdentifier, LocatedNode >();
	/**
	 * Reverse index that lets getNode(LocationIdentifier) and containsLocation answer without
	 * scanning the node map.
	 */
	protected final Map< LocationIdentifier, LocatedNode > locations = new HashMap< LocationIdentifier, LocatedNode >();
	
	/**
	 * Each node goes through addNode, so a list with a repeated node identifier or a repeated
	 * location makes the constructor throw IllegalArgumentException.
	 */
	public BijectivePlacement(List<LocatedNode> nodes) {
		this();
		
		for (LocatedNode node : nodes) {
			this.addNode(node);
		}
	}
	
	public BijectivePlacement() { }
	
	@Override
	public void addNode(LocatedNode node) {
		// Both node identifiers and locations must be unique within a placement; a duplicate of
		// either is rejected with IllegalArgumentException.
		if (this.nodes.containsKey(node.getNode())) {
			throw new IllegalArgumentException("Node already contained! This placement is bijective!");
		}
		this.nodes.put(node.getNode(), node);
		
		if (this.locations.containsKey(node.getLocation())) {
			throw new IllegalArgumentException("Location already contained! This placement is bijective!");
		}
		this.locations.put(node.getLocation(), node);
	}

	/* (non-Javadoc)
	 * @see jallavex.location.placements.Placement#getLocatedNodes()
	 */
	@Override
	public List<LocatedNode> getLocatedNodes() {
		// A fresh list is returned, so callers such as toString can sort it without touching the
		// map's order.
		return new ArrayList<>(this.nodes.values());
	}
	
	/* (non-Javadoc)
	 * @see jallavex.location.placements.Placement#getNodes()
	 */
	@Override
	public Set<NodeIdentifier> getNodes() {
		// This is the map's key view, so later addNode calls show up in a set that was obtained
		// earlier.
		return this.nodes.keySet();
	}
	
	/* (non-Javadoc)
	 * @see jallavex.location.placements.Placement#getLocations()
	 */
	@Override
	public Set<LocationIdentifier> getLocations() {
		return this.locations.keySet();
	}
	
	/* (non-Javadoc)
	 * @see jallavex.location.placements.Placement#getNodeCount()
	 */
	@Override
	public int getNodeCount() {
		return this.nodes.size();
	}
	
	/* (non-Javadoc)
	 * @see jallavex.location.placements.Placement#containsNode(jallavex.identity.NodeIdentifier)
	 */
	@Override
	public boolean containsNode(NodeIdentifier node) {
		return this.nodes.containsKey(node);
	}
	
	/* (non-Javadoc)
	 * @see jallavex.location.placements.Placement#containsLocatedNode(jallavex.location.LocatedNode)
	 */
	@Override
	public boolean containsLocatedNode(LocatedNode node) {
		return this.nodes.containsValue(node);
	}
	
	/* (non-Javadoc)
	 * @see jallavex.location.placements.Placement#containsLocation(jallavex.location.identity.LocationIdentifier)
	 */
	@Override
	public boolean containsLocation(LocationIdentifier location) {
		return this.locations.containsKey(location);
	}
	
	@Override
	public int hashCode() {
		// Hashes only the node map, which matches equals; the location map is built from the same
		// nodes.
		return Objects.hash(nodes);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof BijectivePlacement)) {
			return false;
		}
		BijectivePlacement other = (BijectivePlacement) o;
		// Map equality ignores iteration order, so two placements with the same nodes added in a
		// different order are equal.
		return nodes.equals(other.nodes);
	}
	
	@Override
	public LocatedNode getNode(NodeIdentifier node) {
		return this.nodes.get(node);
	}
	
	@Override
	public LocatedNode getNode(LocationIdentifier location) {
		return this.locations.get(location);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Placement "));
		
		List< LocatedNode > locatedNodes = this.getLocatedNodes();
		// Sorting needs LocatedNode to be comparable, and it gives a stable listing. For example,
		// nodes added as b then a both print as "Placement [a (..), b (..)]".
		Collections.sort(locatedNodes);
		String separator = "";
		sb.append("[");
		for (LocatedNode node : locatedNodes) {
			sb.append(separator);
			sb.append(String.format("%s (%s)",
					node.getNode().getName(), 
					node.getLocation().toString()));
			separator = ", ";
		}
		sb.append("]");
		
		return sb.toString();
	}

	@Override
	public String toString(Map<NodeIdentifier, NodeCount> nodeCounts) {
		// No space follows "Placement" here, so the result reads like "Placement[n1 (loc1), n2
		// (loc2)]".
		return this
				.addNodesToString(new StringBuilder("Placement"), nodeCounts)
				.toString();
	}
	
	/**
	 * Appends the sorted, comma-separated node list in brackets to the given builder and returns
	 * that same builder, so subclasses can put their own prefix in front.
	 */
	protected StringBuilder addNodesToString(StringBuilder sb, Map<NodeIdentifier, NodeCount> nodeCounts) {
		// build node list
		List< LocatedNode > locatedNodes = this.getLocatedNodes();
		Collections.sort(locatedNodes);
		String separator = "";
		sb.append("[");
		for (LocatedNode node : locatedNodes) {
			sb.append(separator);
			// When nodeCounts is given, it must hold an entry for every node in the placement; a
			// missing entry makes get return null and the getCount call throw
			// NullPointerException.
			if (nodeCounts != null) {
				sb.append(String.format("%s (%s, %d)",
						node.getNode().getName(), 
						node.getLocation().toString(),
						nodeCounts.get(node.getNode()).getCount()));
			} else {
				sb.append(String.format("%s (%s)",
						node.getNode().getName(), 
						node.getLocation().toString()));
			}
			separator = ", ";
		}
		sb.append("]");
		return sb;
	}
}
