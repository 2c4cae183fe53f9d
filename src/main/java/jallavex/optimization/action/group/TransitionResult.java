/*
 * An optimization result that also names the node involved in a transition.
 */
package jallavex.optimization.action.group;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.OptimizationResult;

public interface TransitionResult extends OptimizationResult {

    NodeIdentifier getTransitionNode();
}
