package jallavex.group.coordination;

import jallavex.identity.NodeIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Abstract class that is used as super class for single or multi coordinator
 * models
 *
 */
public abstract class AbstractGroupCoordination implements GroupCoordination {

	/** Offset for serialVersionUID */
	private static final long serialVersionUID = -7950437605252160060L;
	/** Number of consensus round this coordination is used */
	protected final int coordinationEpoch;
	/** List of appointed coordinators */
	protected final List<NodeIdentifier> coordinators;

	/**
	 * The no-argument form sets epoch -1 and an empty, immutable coordinator list, so
	 * getCoordinator returns NO_REPLICA and the list cannot be added to.
	 */
	public AbstractGroupCoordination() {
		coordinationEpoch = -1;
		coordinators = Collections.emptyList();
	}

	/**
	 * Creates new {@link AbstractGroupCoordination}
	 *
	 * @param coordinationEpoch Number of consensus round this coordination is used
	 *                          for
	 * @param coordinator       Instance of the selected coordinator
	 */
	public AbstractGroupCoordination(int coordinationEpoch, NodeIdentifier coordinator) {
		this.coordinationEpoch = coordinationEpoch;
		// The single-coordinator form wraps the identifier in a fresh list, so it becomes element
		// 0, which is what getCoordinator returns.
		this.coordinators = new ArrayList<>();
		this.coordinators.add(coordinator);
	}

	/**
	 * Creates new {@link AbstractGroupCoordination}
	 *
	 * @param coordinationEpoch Number of consensus rounds in which this view defines
	 *                          an appointed coordinator group
	 * @param coordinators      List of instances of the selected coordinators
	 */
	public AbstractGroupCoordination(int coordinationEpoch, List<NodeIdentifier> coordinators) {
		this.coordinationEpoch = coordinationEpoch;
		this.coordinators = coordinators;
	}

	@Override
	public List<NodeIdentifier> getCoordinators() {
		return coordinators;
	}

	@Override
	public NodeIdentifier getCoordinator() {
		// An empty list yields the NO_REPLICA marker instead of an index exception.
		if (coordinators.size() < 1) {
			return NodeIdentifier.NO_REPLICA;
		}
		return coordinators.get(0);
	}

	@Override
	public int getCoordinationEpoch() {
		return coordinationEpoch;
	}

	@Override
	public int hashCode() {
		int result = 17;

		result = 37 * result + coordinationEpoch;
		// The hash covers the epoch and the coordinators in list order, matching equals: [a, b]
		// and [b, a] are different coordinations.
		result = 37 * result + Arrays.hashCode(coordinators.toArray());

		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Only the common base type is checked, so two different subclasses with the same epoch
		// and coordinator list compare equal.
		if (!(o instanceof AbstractGroupCoordination)) {
			return false;
		}
		AbstractGroupCoordination other = (AbstractGroupCoordination) o;

		return coordinationEpoch == other.coordinationEpoch
				&& Arrays.deepEquals(coordinators.toArray(), other.coordinators.toArray());
	}

}
