/*
 * Fixes the standby view to LocatedView and LocatedNodeIdentifier. It redeclares both
 * nextGroupCoordination overloads and all four advance methods to return this interface, so
 * chained changes keep the concrete type.
 */
package jallavex.group;

import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;

public interface ReconfigurableStandbyGroupView extends GenericReconfigurableStandbyGroupView<LocatedView, LocatedNodeIdentifier> {

	@Override
	public ReconfigurableStandbyGroupView nextGroupCoordination(int nextCoordinationEpoch);	
	@Override
	public ReconfigurableStandbyGroupView nextGroupCoordination(NodeIdentifier id);

	@Override
	public ReconfigurableStandbyGroupView advanceActiveView(LocatedView nextActiveView);
	@Override
	public ReconfigurableStandbyGroupView advancePassiveView(LocatedView nextPassiveView);
	@Override
	public ReconfigurableStandbyGroupView advanceActiveAndPassiveView(LocatedView nextActiveView, LocatedView nextPassiveView);
	@Override
	public ReconfigurableStandbyGroupView advanceTransitionView(LocatedView nextTransitionView);

	/**
	 * The one member not inherited: a String digest of the view.
	 */
	public String digest();
	
}
