/*
 * Versions a group view by three counters, for the active, passive and transition views, plus a
 * coordination epoch; instances are immutable and advanceCoordinationEpoch returns a new one.
 * Equality comes in levels: equals and hashCode use active and passive, isEqual and
 * transitionEquals add transition, and activeEquals uses active alone. No comparison here reads
 * the epoch.
 */
package jallavex.group;

import java.io.Serializable;

public class GroupViewIndex implements Serializable, Comparable<GroupViewIndex> {
	
	private static final long serialVersionUID = 1773264896959907659L;
	
	
	/**
	 * A value of -1 marks a counter that the shorter constructors left unset.
	 */
	protected final int activeViewIndex;
	protected final int passiveViewIndex;
	protected final int transitionViewIndex;
	
	protected final int coordinationEpoch;
	
	public GroupViewIndex(int activeViewIndex, int passiveViewIndex, int transitionViewIndex, int coordinationEpoch) {
		this.activeViewIndex = activeViewIndex;
		this.passiveViewIndex = passiveViewIndex;
		this.transitionViewIndex = transitionViewIndex;
		this.coordinationEpoch = coordinationEpoch;
	}

	public GroupViewIndex(int activeViewIndex, int passiveViewIndex, int transitionViewIndex) {
		this(activeViewIndex, passiveViewIndex, transitionViewIndex, -1);
	}
	
	public GroupViewIndex(int activeViewIndex, int passiveViewIndex) {
		this(activeViewIndex, passiveViewIndex, -1, -1);
	}
	
	public GroupViewIndex(int activeViewIndex) {
		this(activeViewIndex, -1, -1, -1);
	}
	
	public int getActiveViewIndex() {
		return activeViewIndex;
	}
	public int getPassiveViewIndex() {
		return passiveViewIndex;
	}
	public int getTransitionViewIndex() {
		return transitionViewIndex;
	}
	
	public GroupViewIndex advanceCoordinationEpoch(int nextEpoch) {
		return new GroupViewIndex(activeViewIndex, passiveViewIndex, transitionViewIndex, nextEpoch);
	}

	/**
	 * Indices (3,1,-1) print as 3.1 and (3,1,2) as 3.1.2; the transition part appears only when it
	 * is non-negative, and the epoch never appears.
	 */
	public String toString() {
		return String.format("%d.%d%s", activeViewIndex, passiveViewIndex, transitionViewIndex >= 0? String.format(".%d", transitionViewIndex) : "");
	}
	
	// only the fields compared by equals take part in the hash
	public int hashCode() {
		// Example: active 2, passive 1 gives 17*37+2 = 631, then 631*37+1 = 23348.
		int result = 17;
		result = 37 * result + activeViewIndex;
		result = 37 * result + passiveViewIndex;
		return result;
	}

	/**
	 * Reads other's fields directly, so a null argument throws NullPointerException.
	 */
	public boolean isEqual(GroupViewIndex other) {
		return
			activeViewIndex == other.activeViewIndex &&
			passiveViewIndex == other.passiveViewIndex &&
			transitionViewIndex == other.transitionViewIndex;
	}

	public boolean isClientServerEqual(GroupViewIndex other) {
		return
			activeViewIndex == other.activeViewIndex &&
			passiveViewIndex == other.passiveViewIndex;
	}

	/**
	 * Componentwise at-most check, true for equal indices; (2,1,0) is an ancestor of (2,3,0), but
	 * (3,0,0) is not an ancestor of (2,5,5).
	 */
	public boolean isAncestor(GroupViewIndex other) {
		return	activeViewIndex <= other.activeViewIndex &&
				passiveViewIndex <= other.passiveViewIndex &&
				transitionViewIndex <= other.transitionViewIndex;
	}

	/**
	 * Active and passive may each stay the same or grow by exactly one, and transition may not
	 * drop; (2,1,0) precedes (3,1,4) but not (4,1,4) or (2,1,-1).
	 */
	public boolean isPredecessor(GroupViewIndex other) {
		return	(activeViewIndex == other.activeViewIndex || activeViewIndex + 1 == other.activeViewIndex) &&
				(passiveViewIndex == other.passiveViewIndex || passiveViewIndex + 1 == other.passiveViewIndex) &&
				transitionViewIndex <= other.transitionViewIndex;
	}

	// equality ignores the transition view index
	@Override
	public boolean equals(Object other) {
		return passiveEquals(other);
	}
	
	public boolean activeEquals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof GroupViewIndex))
			return false;
		GroupViewIndex i = (GroupViewIndex)other;
		return activeViewIndex == i.activeViewIndex;
	}

	public boolean passiveEquals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof GroupViewIndex))
			return false;
		GroupViewIndex i = (GroupViewIndex)other;
		return	activeViewIndex == i.activeViewIndex &&
				passiveViewIndex == i.passiveViewIndex;
	}
	
	public boolean transitionEquals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof GroupViewIndex))
			return false;
		GroupViewIndex i = (GroupViewIndex)other;
		return	activeViewIndex == i.activeViewIndex &&
				passiveViewIndex == i.passiveViewIndex &&
				transitionViewIndex == i.transitionViewIndex;
	}

	/**
	 * Orders by active, then passive, then transition, and ranks any index above null; comparing
	 * (2,1,5) with (2,3,0) gives -1 from the passive counters.
	 */
	@Override
	public int compareTo(GroupViewIndex o) {
		return o == null? 1 :
			activeViewIndex > o.activeViewIndex? 1 :
			activeViewIndex < o.activeViewIndex? -1 :
			passiveViewIndex > o.passiveViewIndex? 1 :
			passiveViewIndex < o.passiveViewIndex? -1 :
			Integer.compare(transitionViewIndex, o.transitionViewIndex);
	}

}
