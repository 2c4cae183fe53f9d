package jallavex.optimization.phases;

/**
 * Adds no members to OptimizationActionPhase and only marks a phase type.
 */
public interface OptimizationActionConfirmationPhase extends OptimizationActionPhase {

}
