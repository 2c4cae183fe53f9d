package jallavex.group.coordination;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.List;

/**
 * Interface that is used for coordination within a group
 *
 */
public interface GroupCoordination extends Serializable {

	/**
	 * 
	 * @return List of coordinators that is defined by this coordination
	 */
	List<NodeIdentifier> getCoordinators();

	/**
	 * 
	 * @return First encountered coordinator from the list that is defined by this
	 *         coordination
	 */
	NodeIdentifier getCoordinator();

	/**
	 * 
	 * @return The consensus round this coordination is valid for
	 */
	int getCoordinationEpoch();

	/**
	 * Generates a successor coordination for the given next group
	 * 
	 * @param nextGroup Group to which the created coordination relates to
	 * @return coordination related to given group
	 */
	GroupCoordination nextCoordination(List<? extends NodeIdentifier> nextGroup);

	/**
	 * Generates a successor coordination for the given coordination epoch and next
	 * group
	 * 
	 * @param coordinationEpoch Number of consensus round during which this
	 *                          coordination will be defined
	 * @param nextGroup         Group to which the created coordination relates to
	 * @return coordination related to given information
	 */
	GroupCoordination nextCoordination(int coordinationEpoch, List<? extends NodeIdentifier> nextGroup);

	/**
	 * Generates a successor coordination for the given identifier
	 * 
	 * @param nextCoordinator Node identifier which will be used for the next
	 *                        coordination
	 * @return coordination related to given identifier
	 */
	GroupCoordination nextCoordination(NodeIdentifier nextCoordinator);
}
