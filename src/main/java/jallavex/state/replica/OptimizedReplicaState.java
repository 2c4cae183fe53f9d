/*
 * Extends the replica snapshot with an OptimizationState, so equality and hashing cover both the
 * view and that extra state, and toString adds it after view index, leader and regency. The
 * optimization state may be null, since Objects.hashCode gives it hash 0 and Objects.equals treats
 * it as equal only to another null.
 */
package jallavex.state.replica;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.optimization.state.OptimizationState;

import java.util.Objects;

public class OptimizedReplicaState extends ReplicaState {

    private static final long serialVersionUID = 967878768245102355L;

    protected final OptimizationState optimizationState;

    public OptimizedReplicaState(ReconfigurableStandbyGroupView view, OptimizationState optimizationState) {
        super(view);
        this.optimizationState = optimizationState;
    }

    public OptimizationState getOptimizationState() {
        return optimizationState;
    }

    @Override
    public int hashCode() {
        // Combines hashes as 37*(37*17 + viewHash) + optHash. With a view hash of 5 and a null
        // optimization state that is 37*634 + 0 = 23458.
        int result = 17;
        result = 37 * result + view.hashCode();
        result = 37 * result + Objects.hashCode(optimizationState);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OptimizedReplicaState)) {
            return false;
        }
        OptimizedReplicaState other = (OptimizedReplicaState) o;
        return view.equals(other.view) && Objects.equals(optimizationState, other.optimizationState);
    }

    @Override
    public String toString() {
        return String.format("%s (View: %s, Leader: %s, Regency: %d, Optimization: %s)",
                this.getClass().getSimpleName(),
                view.getIndex().toString(),
                getLeader().toString(),
                getRegency(),
                optimizationState);
    }
}
