/*
 * Fixes the optimizable group view to LocatedView and LocatedNodeIdentifier, narrowing
 * nextGroupCoordination to return this type.
 */
package jallavex.group;

import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;

public interface LocatedGroupView extends GenericOptimizableGroupView<LocatedView, LocatedNodeIdentifier> {

	@Override
	public LocatedGroupView nextGroupCoordination(int nextCoordinationEpoch);

}
