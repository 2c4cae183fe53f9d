package jallavex.synchronization;

public interface GroupSynchronizationReceiver {

	/**
	 * This method can pause the group synchronization communication.
	 *
	 * @return whether the group synchronization could be initiated. If false is
	 *         returned, there is an ongoing group synchronization. If true is
	 *         returned, the caller should call finishGroupSynchronization after
	 *         this methods returns.
	 */
	boolean initiateGroupSynchronization(GroupSynchronization groupSynchronization);

	/**
	 * This method can resume the group synchronization communication.
	 *
	 * @param groupSynchronization The finished group synchronization.
	 */
	void finishGroupSynchronization(GroupSynchronization groupSynchronization);

	/**
	 * @return true if there is a ongoing group synchronization.
	 */
	boolean isGroupSynchronizationOngoing();
}
