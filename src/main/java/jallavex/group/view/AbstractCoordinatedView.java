/*
 * Adds a group coordination to a fault-tolerant view and derives from it who coordinates and who
 * is coordinated. Coordinator lists keep only the coordination entries that are members of this
 * view, mapped to this view's node instances. Coordinated lists are the nodes, or the others,
 * minus those coordinators. Each of the four lists is computed on first request and then cached in
 * a field. toString and hashCode extend the parent's versions with the coordination.
 */
package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractCoordinatedView<V extends AbstractCoordinatedView<V, I>, I extends RemoteNodeIdentifier>
        extends AbstractFaultTolerantView<V, I> implements GenericCoordinatedView<V, I> {
    private static final long serialVersionUID = 563415753519921628L;
    protected final GroupCoordination coordination;
    /**
     * These four caches start null and are filled once by their getters. Nothing here resets them,
     * so a view's coordination and nodes must stay unchanged after the first call.
     */
    protected List<I> coordinators;
    protected List<I> otherCoordinators;
    protected List<I> coordinatedNodes;
    protected List<I> otherCoordinatedNodes;

    public AbstractCoordinatedView(int index, I self, List<I> nodes, AppliedFaultTolerance faultTolerance,
                                   GroupCoordination coordination) {
        super(index, self, nodes, faultTolerance);
        this.coordination = ObjectArguments.objectNotNull(coordination);
    }

    @Override
    public GroupCoordination getCoordination() {
        return coordination;
    }

    @Override
    public I getCoordinator() {
        // The coordination's current coordinator is resolved through getNode to this view's own
        // identifier instance.
        return this.getNode(coordination.getCoordinator());
    }

    protected List<I> getCoordinators(boolean excludeSelf) {
        List<I> coordinators = new ArrayList<>();
        // Example: nodes 1 to 4, self 1, and a coordination naming 2 and 5 give [2] either way,
        // because 5 is not a member. If self were a coordinator, excludeSelf would drop it.
        for (NodeIdentifier coordinator : coordination.getCoordinators()) {
            if (this.isMember(coordinator) && (!excludeSelf || !coordinator.equals(self))) {
                coordinators.add(this.getNode(coordinator));
            }
        }
        return Collections.unmodifiableList(coordinators);
    }

    @Override
    public List<I> getCoordinators() {
        if (this.coordinators == null) {
            this.coordinators = this.getCoordinators(false);
        }
        return this.coordinators;
    }

    @Override
    public List<I> getOtherCoordinators() {
        if (this.otherCoordinators == null) {
            this.otherCoordinators = this.getCoordinators(true);
        }
        return this.otherCoordinators;
    }

    protected List<I> getCoordinatedNodes(boolean excludeSelf) {
        // Each coordinator is removed once from this list. With nodes 1 to 4 and coordinators [2],
        // getCoordinatedNodes returns [1, 3, 4].
        List<I> coordinatedNodes = excludeSelf ? getMutableOthers() : this.getMutableNodes();
        for (I coordinator : getCoordinators()) {
            coordinatedNodes.remove(coordinator);
        }
        return Collections.unmodifiableList(coordinatedNodes);
    }

    @Override
    public List<I> getCoordinatedNodes() {
        if (this.coordinatedNodes == null) {
            this.coordinatedNodes = this.getCoordinatedNodes(false);
        }
        return this.coordinatedNodes;
    }

    @Override
    public List<I> getOtherCoordinatedNodes() {
        if (this.otherCoordinatedNodes == null) {
            this.otherCoordinatedNodes = this.getCoordinatedNodes(true);
        }
        return this.otherCoordinatedNodes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Produces text like View#3 (faultTolerance, coordination)[n1, n2], with each part taken
        // from its own toString.
        sb.append(String.format("View#%d (%s, %s)", index, faultTolerance.toString(), coordination.toString()));
        String separator = "";
        sb.append("[");
        for (I node : nodes) {
            sb.append(separator);
            sb.append(String.format("%s", node.toString()));
            separator = ", ";
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Folds in the index, each node in list order, the fault tolerance and the coordination with
     * the 17/37 scheme. Reordering nodes or changing the coordination changes the hash; the cached
     * lists are not included.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + index;
        for (NodeIdentifier node: nodes) {
            result = 37 * result + node.hashCode();
        }
        result = 37 * result + faultTolerance.hashCode();
        result = 37 * result + coordination.hashCode();

        return result;
    }
}
