/*
 * Fixes the reconfigurable group view to LocatedView and LocatedNodeIdentifier, narrowing
 * nextGroupCoordination to return this type.
 */
package jallavex.group;

import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;

public interface ReconfigurableLocatedGroupView extends GenericReconfigurableGroupView<LocatedView, LocatedNodeIdentifier> {

	@Override
	public ReconfigurableLocatedGroupView nextGroupCoordination(int nextCoordinationEpoch);

}
