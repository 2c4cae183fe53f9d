/*
 * Marker for provisioning results; it declares no members of its own.
 */
package jallavex.optimization.action.provisioning;

import jallavex.optimization.action.AspectOptimizationActionResult;

public interface ProvisioningResult extends AspectOptimizationActionResult
{

}
