package jallavex.location;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;

/**
 * Pairs a node with the location it is placed at.
 */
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

	/**
	 * Combines node and location with 17/37, matching the two fields that equals compares.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + node.hashCode();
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
	 * Orders by node alone, while equals also compares location. The same node at two locations
	 * compares as 0 yet is unequal, so a sorted set keeps only one.
	 */
	@Override
	public int compareTo(LocatedNode other) {
		return node.compareTo(other.node);
	}

}
