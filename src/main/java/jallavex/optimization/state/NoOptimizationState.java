/*
 * A placeholder state with no content: every instance equals every other, and all of them share
 * hash code 0, which keeps equals and hashCode consistent.
 */
package jallavex.optimization.state;

public class NoOptimizationState implements OptimizationState {

    private static final long serialVersionUID = -6976436976092131185L;

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof NoOptimizationState;
    }

    @Override
    public String toString() {
        return String.format("%s", getClass().getSimpleName());
    }
}
