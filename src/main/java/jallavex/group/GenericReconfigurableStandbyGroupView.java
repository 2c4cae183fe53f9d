/*
 * Adds an available view, standby nodes and an available Placement to the reconfigurable view.
 * Each advance method is overridden to return this standby type, so chained advances need no cast.
 */
package jallavex.group;

import jallavex.group.view.GenericLocatedView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.placements.Placement;

import java.util.List;

public interface GenericReconfigurableStandbyGroupView<V extends GenericLocatedView<V,I>, I extends LocatedNodeIdentifier> extends GenericReconfigurableGroupView<V,I> {
	
	@Override
	public GenericReconfigurableStandbyGroupView<V,I> advanceActiveView(V nextActiveView);
	/**
	 * This overload takes a NodeIdentifier instead of an epoch number; the int-epoch form
	 * inherited from GenericGroupView still returns only GenericGroupView here.
	 */
	public GenericReconfigurableStandbyGroupView<V,I> nextGroupCoordination(NodeIdentifier id);
	@Override
	public GenericReconfigurableStandbyGroupView<V,I> advancePassiveView(V nextPassiveView);
	@Override
	public GenericReconfigurableStandbyGroupView<V,I> advanceActiveAndPassiveView(V nextActiveView, V nextPassiveView);
	@Override
	public GenericReconfigurableStandbyGroupView<V,I> advanceTransitionView(V nextTransitionView);
	
	public V getAvailableView();
	
	public int getAvailableNodeCount();
	public int getStandbyNodeCount();
	
	public List<I> getAvailableNodes();
	public List<I> getAvailableOthers();
	
	public List<I> getStandbyNodes();
	public List<I> getStandbyOthers();
	
	public boolean isAvailable(NodeIdentifier id);
	public boolean isStandby(NodeIdentifier id);

	public Placement getAvailablePlacement();

}
