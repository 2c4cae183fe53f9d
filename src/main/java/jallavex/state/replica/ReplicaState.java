/*
 * Serializable snapshot of a replica's group view, where the regency is read as the view's
 * coordination epoch and the leader as its coordinator. Equality and hashing use only the view, so
 * two states with equal views compare equal.
 */
package jallavex.state.replica;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

public class ReplicaState implements Serializable {

    private static final long serialVersionUID = 967878768245102355L;

    protected final ReconfigurableStandbyGroupView view;

    public ReplicaState(ReconfigurableStandbyGroupView view) {
        this.view = view;
    }

    public ReconfigurableStandbyGroupView getView() {
        return view;
    }

    /**
     * Derived from the view on each call rather than stored, so it always matches the view held.
     */
    public int getRegency() {
        return view.getCoordinationEpoch();
    }

    public NodeIdentifier getLeader() {
        return view.getCoordinator();
    }

    @Override
    public int hashCode() {
        // The hash is 37*17 plus the view's hash, which is 629 + viewHash.
        int result = 17;
        result = 37 * result + view.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReplicaState)) {
            return false;
        }
        ReplicaState other = (ReplicaState) o;
        return view.equals(other.view);
    }

    @Override
    public String toString() {
        return String.format("ReplicaState: View: %s, Leader: %s, Regency: %d",
                view.getIndex().toString(),
                getLeader().toString(),
                getRegency());
    }
}
