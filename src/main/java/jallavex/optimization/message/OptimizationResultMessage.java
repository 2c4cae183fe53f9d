/*
 * An optimization message that also exposes the AspectOptimizationActionResult it carries.
 */
package jallavex.optimization.message;

import jallavex.optimization.action.AspectOptimizationActionResult;

public interface OptimizationResultMessage extends OptimizationMessage {
    AspectOptimizationActionResult getResult();
}
