/*
 * Splits a group view into an active and a passive part, each a V, and offers counts, node lists,
 * others lists and membership checks for each part and for both parts together.
 */
package jallavex.group;

import jallavex.group.view.GenericFlexibleView;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import java.util.List;

public interface GenericOptimizableGroupView<V extends GenericFlexibleView<V,I>, I extends RemoteNodeIdentifier> extends GenericGroupView<V,I> {
	
	public V getActiveView();
	public V getPassiveView();
	
	public int getActiveNodeCount();
	public int getPassiveNodeCount();
	public int getAllNodeCount();
	
	public List<I> getActiveNodes();
	public List<I> getActiveOthers();

	public List<I> getPassiveNodes();
	public List<I> getPassiveOthers();
	
	public List<I> getAllNodes();
	public List<I> getAllOthers();

	/**
	 * These membership checks take a NodeIdentifier, as isMember in the base view does.
	 */
	public boolean isActive(NodeIdentifier id);
	public boolean isPassive(NodeIdentifier id);
	public boolean isAnyMember(NodeIdentifier id);
	
}
