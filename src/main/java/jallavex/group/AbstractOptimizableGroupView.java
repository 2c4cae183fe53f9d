/*
 * Splits a group into an active and a passive view and answers queries over either view or both.
 * The active view is handed to the parent, so inherited methods such as getNodes and
 * getCoordinator see only the active nodes. Node lookup tries the active view first and otherwise
 * uses the passive one. The combined node lists are built lazily, cached, and returned as
 * unmodifiable copies.
 */
package jallavex.group;

import jallavex.group.view.GenericFlexibleView;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class AbstractOptimizableGroupView<V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier>
		extends AbstractGroupView<V,I> implements GenericOptimizableGroupView<V, I> {
	
	private static final long serialVersionUID = -6477035143256446661L;

	/**
	 * Same object the parent keeps in view, held here under a clearer name.
	 */
	protected final V activeView;
	protected final V passiveView;

	protected List<I> allNodes;
	protected List<I> allOthers;

	public AbstractOptimizableGroupView(V activeView, V passiveView) {
		// The index combines the active and passive view indexes.
		this(activeView, passiveView, new GroupViewIndex(activeView.getIndex(), passiveView.getIndex()));
	}

	protected AbstractOptimizableGroupView(V activeView, V passiveView, GroupViewIndex index) {
		// The parent receives only the active view, so its delegating getters ignore passive
		// nodes.
		super(activeView, index);

		this.activeView = activeView;
		this.passiveView = passiveView;
	}

	@Override
	public V getActiveView() {
		return activeView;
	}

	@Override
	public V getPassiveView() {
		return passiveView;
	}

	// TODO Add default getter to use when requests are direct.
	@Override
	public I getNode(NodeIdentifier node) {

		// A node in neither view is still looked up in the passive view, and whatever that returns
		// is passed back.
		if (activeView.isMember(node)) {
			return activeView.getNode(node);
		} else {
			return passiveView.getNode(node);
		}
	}

	@Override
	public int getActiveNodeCount() {
		return activeView.getNodeCount();
	}

	@Override
	public int getPassiveNodeCount() {
		return passiveView.getNodeCount();
	}

	@Override
	public int getAllNodeCount() {
		// E.g. 4 active and 3 passive nodes give 7.
		return activeView.getNodeCount() + passiveView.getNodeCount();
	}

	@Override
	public List<I> getActiveNodes() {
		return activeView.getNodes();
	}

	@Override
	public List<I> getPassiveNodes() {
		return passiveView.getNodes();
	}

	/**
	 * Sizes are summed first so the ArrayList is allocated once; lists are appended in argument
	 * order.
	 */
	protected List<I> getJoinedImmutableList(List<I>...lists) {

		int capacity = 0;

		for (List<I> list : lists) {
			capacity += list.size();
		}

		List<I> result = new ArrayList<>(capacity);

		for (List<I> list : lists) {
			result.addAll(list);
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * Keeps the order of list and drops every node that differenceList contains by equals; the
	 * result cannot be modified.
	 */
	protected List<I> getComplementedImmutableList(List<I> list, List<I> differenceList) {

		List<I> result = new ArrayList<>();

		for (I node : list) {
			if (!differenceList.contains(node)) {
				result.add(node);
			}
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * Returns the list of all active and passive nodes, built once and cached.
	 */
	@Override
	public List<I> getAllNodes() {

		if (allNodes == null) {
			// Active nodes come first, then passive. The list is a copy made on the first call, so
			// later changes to either view do not show up in it.
			allNodes = getJoinedImmutableList(activeView.getNodes(), passiveView.getNodes());
		}

		return allNodes;
	}

	@Override
	public List<I> getActiveOthers() {
		return activeView.getOthers();
	}

	@Override
	public List<I> getPassiveOthers() {
		return passiveView.getOthers();
	}

	@Override
	public List<I> getAllOthers() {

		if (allOthers == null) {
			// Built and cached like allNodes, from each view's other nodes.
			allOthers = getJoinedImmutableList(activeView.getOthers(), passiveView.getOthers());
		}

		return allOthers;
	}

	@Override
	public boolean isActive(NodeIdentifier node) {
		return activeView.isMember(node);
	}

	@Override
	public boolean isPassive(NodeIdentifier node) {
		return passiveView.isMember(node);
	}

	@Override
	public boolean isAnyMember(NodeIdentifier node) {
		// True when the node belongs to either view.
		return activeView.isMember(node) || passiveView.isMember(node);
	}

	@Override
	public String toString() {
		return String.format("GroupView%s%n - active:%s;%n - passive:%s;",
				index.toString(),
				activeView.toString(),
				passiveView.toString());
	}
}
