/*
 * Group optimizers provide one execute overload per group action type, each returning a
 * GroupOptimizationResult. The actions pick their overload themselves by calling
 * aspect.execute(this) from doExecute. The transition-node overload also takes a
 * ReplicaTransitionCallback, and retrieveTransition returns a ReplicaTransition.
 */
package jallavex.optimization.action.group;

import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.action.AspectOptimizer;
import jallavex.transition.ReplicaTransition;

/**
 * Optimizer with server group modification capabilities.
 */
public interface GroupOptimizer extends AspectOptimizer {

    GroupReconfigurator getGroupReconfigurator();

    GroupOptimizationResult execute(AddAndRemoveActiveNodesAction action);

    GroupOptimizationResult execute(AddActiveNodeAction action);

    GroupOptimizationResult execute(RemoveActiveNodeAction action);

    GroupOptimizationResult execute(AddAndRemovePassiveNodesAction action);

    GroupOptimizationResult execute(AddPassiveNodeAction action);

    GroupOptimizationResult execute(RemovePassiveNodeAction action);

    /**
     * Unlike the other overloads, this one also receives a callback whose onReplicaTransitioned is
     * meant to report a replica that has transitioned.
     */
    GroupOptimizationResult execute(AddTransitionNodeAction action, ReplicaTransitionCallback callback);

    ReplicaTransition retrieveTransition();

    GroupOptimizationResult execute(RemoveTransitionNodeAction action);

    GroupOptimizationResult execute(SwapNodesAction action);

    GroupOptimizationResult execute(EnsureCoordinatorAction action);

}
