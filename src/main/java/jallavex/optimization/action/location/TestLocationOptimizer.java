/*
 * Implements the combined location optimizer for group actions only. It builds its own
 * TestGroupOptimizer from the same node identity and group manager and forwards every group call
 * to it. The three provisioning methods return null. Callers therefore get computed next views but
 * no backend and no provisioning results, and they must handle null from getBackend and from the
 * wake and attach actions.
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
import jallavex.optimization.action.group.TestGroupOptimizer;
import jallavex.optimization.action.provisioning.AttachNodeAction;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationResult;
import jallavex.optimization.action.provisioning.WakeNodeAction;
import jallavex.transition.ReplicaTransition;

import provisioning.backend.ProvisioningBackend;

public class TestLocationOptimizer extends AbstractOptimizer implements LocationOptimizer {

    /**
     * Created in the constructor rather than injected, so group behaviour is always
     * TestGroupOptimizer's, with its logging reconfigurator.
     */
    protected final GroupOptimizer groupOptimizer;

    public TestLocationOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager) {
        super(self, groupManager);
        // The group delegate gets the same self and groupManager as the superclass, so its views
        // come from the same manager this optimizer was given.
        this.groupOptimizer = new TestGroupOptimizer(self, groupManager);
    }

    @Override
    public GroupReconfigurator getGroupReconfigurator() {
        // Returns the LoggingGroupReconfigurator that the inner TestGroupOptimizer was built with.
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
        return groupOptimizer.execute(action, callback);
    }

    @Override
    public ReplicaTransition retrieveTransition() {
        // Goes to the inner TestGroupOptimizer, which clears its stored transition on each call,
        // so repeated calls return null after the first.
        return groupOptimizer.retrieveTransition();
    }

    @Override
    public GroupOptimizationResult execute(RemoveTransitionNodeAction action) {
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(SwapNodesAction action) {
        // The swap is computed by the inner optimizer, including the transition-view removal of
        // the incoming active node.
        return groupOptimizer.execute(action);
    }

    @Override
    public GroupOptimizationResult execute(EnsureCoordinatorAction action) {
        return groupOptimizer.execute(action);
    }

    /**
     * No provisioning backend exists here, so null is returned.
     */
    @Override
    public ProvisioningBackend getBackend() {
        return null;
    }

    @Override
    public ProvisioningOptimizationResult execute(WakeNodeAction action) {
        // No node is woken, and null is the only result a caller receives.
        return null;
    }

    @Override
    public ProvisioningOptimizationResult execute(AttachNodeAction action) {
        // No node is attached, and null is returned just as for waking.
        return null;
    }

}
