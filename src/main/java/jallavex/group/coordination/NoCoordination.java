/*
 * Models a group without a coordinator. The implicit constructor leaves the epoch at -1 and the
 * coordinator list empty, so getCoordinator yields NO_REPLICA, and each successor request returns
 * this same instance.
 */
package jallavex.group.coordination;

import jallavex.identity.NodeIdentifier;

import java.util.List;

/**
 * 
 *	Void coordination that defines no coordinator.
 *
 */
public class NoCoordination extends AbstractGroupCoordination {

	/** Offset for serialVersionUID */
	private static final long serialVersionUID = -7627678393568740554L;

	@Override
	public String toString() {
		return "uncoordinated";
	}

	/**
	 * All arguments are ignored, so the epoch stays -1 across rounds instead of advancing.
	 */
	@Override
	public GroupCoordination nextCoordination(final List<? extends NodeIdentifier> nextGroup) {
		return this;
	}

	@Override
	public GroupCoordination nextCoordination(final int coordinationEpoch,
			final List<? extends NodeIdentifier> group) {
		return this;
	}

	@Override
	public GroupCoordination nextCoordination(final NodeIdentifier nextCoordinator) {
		return this;
	}
}
