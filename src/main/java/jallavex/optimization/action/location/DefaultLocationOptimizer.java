/*
 * Presents one optimizer for both group-membership actions and provisioning actions by forwarding
 * each call to one of two delegates given at construction. Group actions, the group reconfigurator
 * and transition retrieval go to the group optimizer. The provisioning backend and the wake and
 * attach actions go to the provisioning optimizer. No method adds logic of its own, so results,
 * nulls and exceptions come straight from the delegates. Swapping in a different delegate changes
 * behaviour without touching this class.
 */
package jallavex.optimization.action.location;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.action.AbstractOptimizer;
import jallavex.optimization.action.group.AddActiveNodeAction;
import jallavex.optimization.action.group.AddAndRemoveActiveNodesAction;
import jallavex.optimization.action.group.AddAndRemovePassiveNodesAction;
import jallavex.optimization.action.group.AddPassiveNodeAction;
import jallavex.optimization.action.group.AddTransitionNodeAction;
import jallavex.optimization.action.group.EnsureCoordinatorAction;
import jallavex.optimization.action.group.GroupOptimizationResult;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.action.group.RemoveActiveNodeAction;
import jallavex.optimization.action.group.RemovePassiveNodeAction;
import jallavex.optimization.action.group.RemoveTransitionNodeAction;
import jallavex.optimization.action.group.ReplicaTransitionCallback;
import jallavex.optimization.action.group.SwapNodesAction;
import jallavex.optimization.action.provisioning.AttachNodeAction;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationResult;
import jallavex.optimization.action.provisioning.ProvisioningOptimizer;
import jallavex.optimization.action.provisioning.WakeNodeAction;
import jallavex.transition.ReplicaTransition;

import provisioning.backend.ProvisioningBackend;

public class DefaultLocationOptimizer extends AbstractOptimizer implements LocationOptimizer {

    /**
     * Receives every group action, including the transition add with its callback and
     * retrieveTransition. Any read-and-clear behaviour the delegate has therefore applies
     * unchanged.
     */
    protected final GroupOptimizer groupOptimizer;

    /**
     * Handles the wake and attach actions and supplies the provisioning backend.
     */
    protected final ProvisioningOptimizer provisioningOptimizer;

    /**
     * Both delegates are stored as given with no null check, so a null delegate fails only when a
     * call reaches it.
     */
    public DefaultLocationOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager,
            GroupOptimizer groupOptimizer, ProvisioningOptimizer provisioningOptimizer) {
        super(self, groupManager);
        this.groupOptimizer = groupOptimizer;
        this.provisioningOptimizer = provisioningOptimizer;
    }

    @Override
    public GroupReconfigurator getGroupReconfigurator() {
        // The reconfigurator belongs to the group delegate; this class holds none of its own.
        return groupOptimizer.getGroupReconfigurator();
    }

    @Override
    public GroupOptimizationResult execute(AddAndRemoveActiveNodesAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(AddActiveNodeAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(RemoveActiveNodeAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(AddAndRemovePassiveNodesAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(AddPassiveNodeAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(RemovePassiveNodeAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(AddTransitionNodeAction action,
            ReplicaTransitionCallback callback) {
        // The callback is passed through unchanged with the action.
        return groupOptimizer.execute(action, callback);
    }

    @Override
    public ReplicaTransition retrieveTransition() {
        // Each call goes to the delegate, so if the delegate clears its transition on read, two
        // calls in a row do not return the same value.
        return groupOptimizer.retrieveTransition();
    }

    @Override
    public GroupOptimizationResult execute(RemoveTransitionNodeAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(SwapNodesAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(EnsureCoordinatorAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public ProvisioningBackend getBackend() {
        // The backend is whatever the provisioning delegate returns, including null.
        return provisioningOptimizer.getBackend();
    }

    @Override
    public ProvisioningOptimizationResult execute(WakeNodeAction action) {
        return provisioningOptimizer.execute(action);
    }

    @Override
    public ProvisioningOptimizationResult execute(AttachNodeAction action) {
        return provisioningOptimizer.execute(action);
    }

}
