/*
 * Marker type for the results of provisioning operations.
 */
package provisioning.tasks;

import jallavex.optimization.action.OptimizationResult;

public interface ProvisionResult extends OptimizationResult {}
