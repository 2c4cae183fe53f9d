/*
 * Makes a coordinated view both reconfigurable and usable through the older integer-based
 * LegacyView interface. The constructor indexes the nodes by their integer identifiers in an array
 * and a map, and these back the deprecated legacy getters. Each membership change works on a
 * mutable node list. When something changed, it calls the subclass factory construct to build a
 * new view with the next index, the same self and coordination, and fault tolerance re-derived for
 * the new size. Otherwise it returns the current view through self().
 */
package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.reconfiguration.views.LegacyView;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractFlexibleView<V extends AbstractFlexibleView<V, I>, I extends RemoteNodeIdentifier>
        extends AbstractCoordinatedView<V, I> implements GenericFlexibleView<V, I>, LegacyView {
    private static final long serialVersionUID = 4009050990733586875L;

    // Storage for legacy support
    protected final int[] legacyIdentifiers;
    /**
     * Keyed by integer identifier. If two nodes shared one, the later node would win here while
     * both stayed in legacyIdentifiers.
     */
    protected final Map<Integer, I> legacyMapping;

    public AbstractFlexibleView(int index, I self, List<I> nodes, AppliedFaultTolerance faultTolerance, GroupCoordination coordination) {
        super(index, self, nodes, faultTolerance, coordination);

        // The array follows node-list order, so getPos returns positions in the node list.
        this.legacyIdentifiers = new int[nodes.size()];
        this.legacyMapping = new HashMap<>();
        for (int i = 0; i < this.nodes.size(); i++) {
            this.legacyIdentifiers[i] = this.nodes.get(i).getIdentifier();
            this.legacyMapping.put(this.nodes.get(i).getIdentifier(), this.nodes.get(i));
        }
    }

    /**
     * HashMap.get returns null for an identifier that is not a member.
     */
    protected I getNode(int identifier) {
        return this.legacyMapping.get(identifier);
    }

    @Override
    public I getNode(NodeIdentifier node) {
        // Looks up the inherited mapping, keyed by identifier object rather than by integer.
        return this.mapping.get(node);
    }

    @Deprecated
    @Override
    public int getId() {
        return this.index;
    }

    @Deprecated
    @Override
    public int getN() {
        return this.getNodeCount();
    }

    @Deprecated
    @Override
    public int getF() {
        return this.getFaultTolerance().getToleratedFaults();
    }

    @Deprecated
    @Override
    public int[] getProcesses() {
        // Returns the same array instance on every call, in node-list order.
        return legacyIdentifiers;
    }

    @Deprecated
    @Override
    public int getPos(int identifier) {
        // Linear search: with identifiers [4, 7, 9], getPos(7) returns 1 and getPos(5) returns -1.
        for (int i = 0; i < legacyIdentifiers.length; ++i)
            if (legacyIdentifiers[i] == identifier)
                return i;

        return -1;
    }

    @Deprecated
    @Override
    public boolean isMember(int identifier) {
        return legacyMapping.containsKey(identifier);
    }

    @Deprecated
    @Override
    public InetSocketAddress getAddress(int identifier) {
        // For a non-member identifier getNode returns null, so this call requires a member.
        return this.getNode(identifier).getAddress().getServiceSocketAddress();
    }

	/**
	 * Factory through which every membership change below creates its successor view.
	 */
	public abstract V construct(int index, I self, List<I> nodes, AppliedFaultTolerance faultTolerance, GroupCoordination coordination);

    /**
     * Returns the current view typed as V; used when a change leaves the node list as it was.
     */
    protected abstract V self();

    @Override
    public V removeNode(I node) {
        List<I> copy = this.getMutableNodes();
        if (copy.remove(node)) {
            // Example: index 5 with nodes [1, 2, 3] minus 2 gives index 6 over [1, 3], with fault
            // tolerance derived for 2 nodes. The coordination carries over unchanged, and
            // coordinators that are no longer members drop out through the membership filter in
            // getCoordinators.
            return construct(this.index + 1, this.self, copy, this.faultTolerance.derive(copy.size()), this.coordination);
        } else {
            return this.self();
        }
    }

    @Override
    public V filter(I... nodesToRemove) {
        List<I> copy = this.getMutableNodes();
        boolean wasRemoved = false;
        // Each argument removes at most one occurrence, and arguments not in the view are ignored;
        // a single hit is enough for a new view.
        for (I node : nodesToRemove) {
            if (copy.remove(node)) {
                wasRemoved = true;
            }
        }
        if (wasRemoved) {
            return construct(this.index + 1, this.self, copy, this.faultTolerance.derive(copy.size()), this.coordination);
        } else {
            return this.self();
        }
    }

    @Override
    public V addNode(I node) {
        List<I> copy = this.getMutableNodes();
        if (copy.add(node)) {
            return construct(this.index + 1, this.self, copy, this.faultTolerance.derive(copy.size()), this.coordination);
        } else {
            return this.self();
        }
    }

    @Override
    public V addAndRemoveNode(I toAdd, I toRemove) {
        List<I> copy = this.getMutableNodes();
        // A new view results if either the add or the removal changed the list.
        boolean wasAdded = copy.add(toAdd);
        boolean wasRemoved = copy.remove(toRemove);
        if (!wasAdded && !wasRemoved) {
            return this.self();
        } else {
            return construct(this.index + 1, this.self, copy, this.faultTolerance.derive(copy.size()), this.coordination);
        }
    }

    @Override
    public V addTwoAndRemoveOneNode(I firstToAdd, I secondToAdd, I toRemove) {
        List<I> copy = this.getMutableNodes();
        boolean wasAdded = copy.add(firstToAdd);
        // Short-circuit: the second node is added only when the first add returned true.
        wasAdded = wasAdded && copy.add(secondToAdd);
        boolean wasRemoved = copy.remove(toRemove);
        if (!wasAdded && !wasRemoved) {
            return this.self();
        } else {
            return construct(this.index + 1, this.self, copy, this.faultTolerance.derive(copy.size()), this.coordination);
        }
    }

    @Override
    public V addAndRemoveTwoNodes(I firstToAdd, I secondToAdd, I firstToRemove, I secondToRemove) {
        List<I> copy = this.getMutableNodes();
        boolean wasAdded = copy.add(firstToAdd);
        // Here too secondToAdd is tried only after a successful first add. A new view results if
        // any add or removal succeeded.
        wasAdded = wasAdded && copy.add(secondToAdd);
        boolean wasRemoved = copy.remove(firstToRemove);
        // secondToRemove is removed whether or not firstToRemove was found.
        wasRemoved = copy.remove(secondToRemove) || wasRemoved;
        if (!wasAdded && !wasRemoved) {
            return this.self();
        } else {
            return construct(this.index + 1, this.self, copy, this.faultTolerance.derive(copy.size()), this.coordination);
        }
    }
}
