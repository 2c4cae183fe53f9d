package jallavex.group.coordination;

import jallavex.identity.NodeIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Moving sequencer which is reelected with by modulo operation calculation
 *
 */
public class MovingSequencer extends AbstractGroupCoordination {

	/** Offset for serialVersionUID */
	private static final long serialVersionUID = -7950437605252160060L;
	/** Single coordinator that is defined by this coordination */
	protected final NodeIdentifier coordinator;

	/**
	 * Creates new {@link MovingSequencer} with a single coordinator
	 * 
	 * @param coordinationEpoch Number of consensus round during which this
	 *                          coordination will be defined
	 * @param coordinator       Single coordinator that is defined by this
	 *                          coordination
	 */
	public MovingSequencer(final int coordinationEpoch, final NodeIdentifier coordinator) {
		super(coordinationEpoch, ObjectArguments.objectNotNull(coordinator));
		this.coordinator = coordinator;
	}

	/**
	 * Generates an initial moving sequencer for the given group and with
	 * coordinationEpoch set to zero
	 * 
	 * @param nextGroup Group to which the created coordination relates to
	 * @return MovingSequencer with the first coordinator
	 * @throws IllegalArgumentException if group is null or empty
	 */
	public static MovingSequencer getInitialCoordinator(final List<NodeIdentifier> nextGroup) {
		return getInitialCoordinator(0, nextGroup);
	}

	/**
	 * Generates an initial moving sequencer for the given group and
	 * coordinationEpoch
	 * 
	 * @param coordinationEpoch Number of consensus round during which this
	 *                          coordination will be defined
	 * @param nextGroup         Group to which the created coordination relates to
	 * @return MovingSequencer with the first coordinator
	 * @throws IllegalArgumentException if group is null or empty
	 */
	public static MovingSequencer getInitialCoordinator(final int coordinationEpoch,
			final List<NodeIdentifier> nextGroup) {
		if (nextGroup == null || nextGroup.size() < 1) {
			throw new IllegalArgumentException("Cannot define coordinator on empty group!");
		}
		// Sorting a copy leaves the caller's list untouched, and the lowest member by natural
		// ordering is chosen, so every node given the same group picks the same initial
		// coordinator.
		List<NodeIdentifier> copy = new ArrayList<>(nextGroup);
		Collections.sort(copy);
		return new MovingSequencer(coordinationEpoch, copy.get(0));
	}

	@Override
	public String toString() {
		// Element 0 always exists here because the constructor always passes exactly one
		// coordinator to the base class.
		NodeIdentifier coordinator = this.coordinators.get(0);
		return String.format("coordinator=%s, epoch=%s", coordinator, this.coordinationEpoch);
	}

	@Override
	public GroupCoordination nextCoordination(List<? extends NodeIdentifier> nextGroup) {
		// The successor's epoch is exactly one higher than this one.
		return nextCoordination(coordinationEpoch + 1, nextGroup);
	}

	@Override
	public GroupCoordination nextCoordination(final int coordinationEpoch, final List<? extends NodeIdentifier> group) {
		// Null or empty groups are rejected here because getNextCoordinator would fail on
		// copy.get(0) for an empty list.
		if (group == null || group.size() < 1) {
			throw new IllegalArgumentException("Cannot define coordinator on empty group!");
		}
		return new MovingSequencer(coordinationEpoch, getNextCoordinator(group));
	}

	@Override
	public GroupCoordination nextCoordination(NodeIdentifier nextCoordinator) {
		// The epoch advances by one; the given coordinator is used as is, without checking any
		// group membership.
		return new MovingSequencer(coordinationEpoch + 1, nextCoordinator);
	}

	/**
	 * Returns the next coordinator according to the given group
	 * 
	 * @param nextGroup Group to which the created coordination relates to
	 * @return next coordinator from the given group
	 */
	public NodeIdentifier getNextCoordinator(final List<? extends NodeIdentifier> nextGroup) {
		// This is a round robin over the sorted group: it picks the first member that compareTo
		// ranks above the current coordinator (result 1), and wraps to the smallest member
		// otherwise. For members A < B < C, coordinator B gives C and coordinator C wraps to A.
		List<NodeIdentifier> copy = new ArrayList<>(nextGroup);
		Collections.sort(copy);
		for (int i = 0; i < copy.size(); i++) {
			if (copy.get(i).compareTo(coordinator) == 1) {
				return copy.get(i);
			}
		}
		return copy.get(0);
	}
}
