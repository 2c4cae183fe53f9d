package jallavex.optimization;

import jallavex.group.ReconfigurableStandbyGroupView;

/**
 * Enables reconfigurations of a group by applying different {@link ReconfigurableStandbyGroupView}.
 */
public interface GroupReconfigurator {

	/**
	 * Enforces a reconfiguration.
	 * <p>
	 * Changes from the current group to the new {@link ReconfigurableStandbyGroupView}.
	 * 
	 * @param groupView
	 *            the new {@link ReconfigurableStandbyGroupView} for this group
	 * @param consensusInstance
	 *            the index of the consensus instance in which the reconfiguration is enforced
	 */
	void reconfigure(ReconfigurableStandbyGroupView groupView, int consensusInstance);

}
