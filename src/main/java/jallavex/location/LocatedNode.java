/*
 * Value pair of a node identifier and the identifier of the location it sits at, usable as a map
 * key or in sorted collections. Hashing and equality combine both parts. Ordering sorts by node
 * first and then breaks ties between unequal locations.
 */
package jallavex.location;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;

public class LocatedNode implements Serializable, Comparable<LocatedNode> {

	private static final long serialVersionUID = -1433179750957263028L;

	protected final NodeIdentifier node;
	protected final LocationIdentifier location;

	public LocatedNode(NodeIdentifier node, LocationIdentifier location) {
		this.node = node;
		this.location = location;
	}

	public NodeIdentifier getNode() {
		return node;
	}

	public LocationIdentifier getLocation() {
		return location;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + node.hashCode();
		// Combines both parts with multipliers of 17 and 37; a null node or location throws here
		// and in equals.
		result = 37 * result + location.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) return true;
		if (!(object instanceof LocatedNode)) return false;
		LocatedNode other = (LocatedNode) object;
		return node.equals(other.node) && location.equals(other.location);
	}

	@Override
	public String toString() {
		return String.format("%s (%s)", node, location);
	}

	/**
	 * Orders by node, then by location hash code and text, so the same node at two unequal
	 * locations does not compare as 0 and a sorted set keeps both.
	 */
	@Override
	public int compareTo(LocatedNode other) {
		int result = node.compareTo(other.node);
		// Returns early when the nodes differ, or when the nodes tie and the locations are equal,
		// which gives 0.
		if (result != 0 || location.equals(other.location)) return result;
		result = Integer.compare(location.hashCode(), other.location.hashCode());
		// For example, same node with location hashes 5 and 9 gives -1. If the hashes collide, the
		// text decides; unequal locations with the same hash and text still compare as 0.
		return result != 0 ? result : location.toString().compareTo(other.location.toString());
	}

}
