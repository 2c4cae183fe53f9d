/*
 * An immutable view of a node group: a view index, the node this view is held by, the member list,
 * a fault-tolerance setting and a coordination state. Every change returns a new RemoteView
 * through the constructor instead of changing fields. The generic base class uses self() and
 * construct() to build results of this concrete type.
 */
package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import java.util.List;
import java.util.Objects;

public class RemoteView extends AbstractRemoteView<RemoteView, RemoteNodeIdentifier> implements GenericRemoteView<RemoteView, RemoteNodeIdentifier> {

    private static final long serialVersionUID = -6245896686677911947L;

    public RemoteView(final int index, final RemoteNodeIdentifier self, final List<RemoteNodeIdentifier> nodes, 
        final AppliedFaultTolerance faultTolerance, final GroupCoordination coordination) {
    	super(index, self, nodes, faultTolerance, coordination);
    }

	/**
	 * The occupying node (self) is left out, so two views that differ only in which node holds
	 * them compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof RemoteView)) return false;
		RemoteView other = (RemoteView)o;
		return index == other.index
		    && Objects.equals(nodes, other.nodes)
		    && Objects.equals(faultTolerance, other.faultTolerance)
		    && Objects.equals(coordination, other.coordination);
	}
	
	/**
	 * Copies the view unchanged except for the occupying node.
	 */
	@Override
	public RemoteView occupy(final RemoteNodeIdentifier node) {
		return new RemoteView(index, node, nodes, faultTolerance, coordination);
	}
	
	/**
	 * Both nextCoordination overloads re-derive the fault tolerance for the current member count,
	 * which keeps the configured fault count, and also advance the coordination. This overload
	 * advances by epoch and member list.
	 */
	@Override
	public RemoteView nextCoordination(final int coordinationEpoch) {
		return new RemoteView(index, self, nodes, 
            faultTolerance.derive(nodes.size()), 
            coordination.nextCoordination(coordinationEpoch, nodes));
	}

	/**
	 * Advances the coordination to the given coordinator instead of computing it from an epoch.
	 */
	@Override
	public RemoteView nextCoordination(NodeIdentifier coordinator) {
	    return new RemoteView(index, self, nodes, 
            faultTolerance.derive(nodes.size()), 
            coordination.nextCoordination(coordinator));
	}

	@Override
	public RemoteView construct(final int index, final RemoteNodeIdentifier self, final List<RemoteNodeIdentifier> nodes, 
	    final AppliedFaultTolerance faultTolerance, final GroupCoordination coordination) {
		return new RemoteView(index, self, nodes, faultTolerance, coordination);
	}

	@Override
	protected RemoteView self() {
		return this;
	}

}
