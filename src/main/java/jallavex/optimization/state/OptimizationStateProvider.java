/*
 * Declares reading the current optimization state and installing a supplied one.
 */
package jallavex.optimization.state;

public interface OptimizationStateProvider {

    OptimizationState getState();

    void installState(OptimizationState state);
}
