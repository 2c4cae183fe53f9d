/*
 * Declares what a group view exposes: an index, the view V of member nodes of type I, a
 * fault-tolerance level, and a coordination epoch with its coordinator and coordinated nodes.
 * Moving to the next coordination epoch or adding an occupant returns a view typed
 * GenericGroupView<V,I> instead of void.
 */
package jallavex.group;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.GenericFlexibleView;
import jallavex.group.view.faults.FaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.reconfiguration.views.LegacyView;

import java.net.InetSocketAddress;
import java.util.List;

public interface GenericGroupView<V extends GenericFlexibleView<V,I>, I extends RemoteNodeIdentifier> extends LegacyView {
	
	public GroupViewIndex getIndex();
	public V getView();

	public int getNodeCount();
	public int getToleratedFaults();
	public FaultTolerance getFaultTolerance();
	/**
	 * Looks a member up by any NodeIdentifier and hands it back as the view's own identifier type
	 * I.
	 */
	public I getNode(NodeIdentifier id);
	public List<I> getSelfList();
	public List<I> getNodes();
	public List<I> getOthers();

	public GroupCoordination getCoordination();
	public GenericGroupView<V,I> nextGroupCoordination(int nextCoordinationEpoch);
	
	public GenericGroupView<V,I> occupy(I occupant);
	
	public int getCoordinationEpoch();
	public I getCoordinator();
	public List<I> getCoordinators();
	public List<I> getOtherCoordinators();
	public List<I> getCoordinatedNodes();
	public List<I> getOtherCoordinatedNodes();

	public boolean isMember(NodeIdentifier id);

	/**
	 * These are integer-id forms of the queries above, all deprecated in favour of the
	 * NodeIdentifier-based ones.
	 */
	@Deprecated
	public int getId();
	@Deprecated
	public int getN();
	@Deprecated
	public int getF();
	@Deprecated
	public int[] getProcesses();
	@Deprecated
	public int getPos(int id);
	@Deprecated
	public boolean isMember(int id);
	@Deprecated
	public InetSocketAddress getAddress(int id);

}
