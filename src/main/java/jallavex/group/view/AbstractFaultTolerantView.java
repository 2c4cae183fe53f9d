/*
 * Adds an applied fault-tolerance setting to the basic view of an index, self and nodes, exposes
 * it, and includes it in toString and hashCode.
 */
package jallavex.group.view;

import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import java.util.List;

public abstract class AbstractFaultTolerantView<V extends AbstractFaultTolerantView<V, I>, I extends RemoteNodeIdentifier>
        extends AbstractView<V, I> implements GenericFaultTolerantView<V, I> {
    private static final long serialVersionUID = 563415753519921628L;
    protected final AppliedFaultTolerance faultTolerance;

    public AbstractFaultTolerantView(int index, I self, List<I> nodes, AppliedFaultTolerance faultTolerance) {
        super(index, self, nodes);
        // Not checked for null here; toString and hashCode dereference it, so it must be non-null.
        this.faultTolerance = faultTolerance;
    }

    @Override
    public AppliedFaultTolerance getFaultTolerance() {
        return faultTolerance;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("View#%d (%s)", this.index, this.faultTolerance.toString()));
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

    @Override
    public int hashCode() {
        // Example with index 2 and no nodes: 37*17+2 = 631, then 37*631 plus the fault tolerance's
        // hash.
        int result = 17;
        result = 37 * result + index;
        for (NodeIdentifier node : nodes) {
            result = 37 * result + node.hashCode();
        }
        result = 37 * result + faultTolerance.hashCode();

        return result;
    }
}
