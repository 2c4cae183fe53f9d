/*
 * Wraps one view together with a GroupViewIndex and forwards most queries to that view. Subclasses
 * pick the concrete view and node types through the generic parameters. The single coordinator is
 * looked up on first use and cached. The deprecated integer-id methods are mapped onto the newer
 * view and index methods.
 */
package jallavex.group;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.GenericFlexibleView;
import jallavex.group.view.faults.FaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

abstract public class AbstractGroupView<V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier>
		implements Serializable, GenericGroupView<V, I> {

	private static final long serialVersionUID = 7104704688399355661L;

	protected final V view;
	protected final GroupViewIndex index;
	/**
	 * Not final: filled in lazily by getCoordinator.
	 */
	protected I coordinator;

	public AbstractGroupView(V view) {
		// The index is derived from the view's own index.
		this(view, new GroupViewIndex(view.getIndex()));
	}

	protected AbstractGroupView(V view, GroupViewIndex index) {
		this.view = view;
		this.index = index;
	}

	@Override
	public GroupViewIndex getIndex() {
		return index;
	}

	@Override
	public V getView() {
		return view;
	}

	@Override
	public int getNodeCount() {
		return view.getNodeCount();
	}

	@Override
	public int getToleratedFaults() {
		return view.getFaultTolerance().getToleratedFaults();
	}

	@Override
	public FaultTolerance getFaultTolerance() {
		return view.getFaultTolerance();
	}

	@Override
	public I getNode(NodeIdentifier node) {
		return view.getNode(node);
	}

	@Override
	public List<I> getSelfList() {
		// A new one-element list holding only this node is built on every call.
		List<I> result = new ArrayList<>(1);
		result.add(view.getSelf());
		return result;
	}

	@Override
	public List<I> getNodes() {
		return view.getNodes();
	}

	@Override
	public List<I> getOthers() {
		return view.getOthers();
	}

	@Override
	public GroupCoordination getCoordination() {
		return view.getCoordination();
	}

	@Override
	public int getCoordinationEpoch() {
		return view.getCoordination().getCoordinationEpoch();
	}

	@Override
	public List<I> getCoordinators() {
		return view.getCoordinators();
	}

	@Override
	public I getCoordinator() {
		// The lookup runs only while nothing is cached; after the first success the same node is
		// always returned.
		if (coordinator == null) {

			// Exactly one coordinator is required. With zero or two coordinators this throws
			// IllegalStateException, whose message gives the count, e.g. 2.
			if (view.getCoordinators().size() != 1) {
				throw new IllegalStateException(String.format(
						"Can only return coordinator, if there is only one coordinator! Currently there are %d coordinators.",
						getCoordinators().size()));
			}

			coordinator = getCoordinators().get(0);
		}

		return coordinator;
	}

	@Override
	public List<I> getOtherCoordinators() {
		return view.getOtherCoordinators();
	}

	@Override
	public List<I> getCoordinatedNodes() {
		return view.getCoordinatedNodes();
	}

	@Override
	public List<I> getOtherCoordinatedNodes() {
		return view.getOtherCoordinatedNodes();
	}

	@Override
	public boolean isMember(NodeIdentifier node) {
		return view.isMember(node);
	}

	/*** DEPRECATED METHODS FROM OLD GroupView ***/
	@Override
	@Deprecated
	public int getId() {
		// The old view id maps to the active view index.
		return getIndex().getActiveViewIndex();
	}

	@Override
	@Deprecated
	public int getN() {
		return getView().getNodeCount();
	}

	@Override
	@Deprecated
	public int getF() {
		return getToleratedFaults();
	}

	@Override
	@Deprecated
	public int[] getProcesses() {
		return getView().getProcesses();
	}

	@Override
	@Deprecated
	public int getPos(int id) {
		return getView().getPos(id);
	}

	@Override
	@Deprecated
	public boolean isMember(int id) {
		return getView().isMember(id);
	}

	@Override
	@Deprecated
	public InetSocketAddress getAddress(int id) {
		return getView().getAddress(id);
	}
	/*** END OF DEPRECATED METHODS ***/

	@Override
	public String toString() {
		// Gives "GroupView" directly followed by the index text, then a space, the view text and a
		// semicolon.
		return String.format("GroupView%s %s;",
				index.toString(),
				view.toString());
	}
}
