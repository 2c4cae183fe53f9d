package jallavex.group;

import jallavex.group.view.GenericLocatedView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.placements.CoordinatedPlacement;
import jallavex.location.placements.Placement;

import java.util.List;

public interface GenericReconfigurableGroupView<V extends GenericLocatedView<V,I>, I extends LocatedNodeIdentifier> extends GenericOptimizableGroupView<V,I> {
	
	public GenericReconfigurableGroupView<V,I> advanceActiveView(V nextActiveView);
	public GenericReconfigurableGroupView<V,I> advancePassiveView(V nextPassiveView);
	public GenericReconfigurableGroupView<V,I> advanceActiveAndPassiveView(V nextActiveView, V nextPassiveView);
	public GenericReconfigurableGroupView<V,I> advanceTransitionView(V nextTransitionView);
	
	public V getTransitionView();
	
	public int getTransitionNodeCount();
	
	public List<I> getActiveAndTransitioningNodes();
	public List<I> getOtherActiveAndTransitioningNodes();
	
	public List<I> getTransitionNodes();
	public List<I> getTransitionOthers();

	public boolean isActiveOrTransitioning(NodeIdentifier id);
	public boolean isTransitioning(NodeIdentifier id);

	/**
	 * The whole group and its active and passive parts report a CoordinatedPlacement, while the
	 * transition view has only a plain Placement.
	 */
	public CoordinatedPlacement getPlacement();
	public CoordinatedPlacement getActivePlacement();
	public CoordinatedPlacement getPassivePlacement();
	
	public Placement getTransitionPlacement();
	
	public List<LocationIdentifier> getLocations();
	
}
