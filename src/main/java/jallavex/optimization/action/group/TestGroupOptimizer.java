/*
 * Works out the next replica group view for each group action and sends reconfiguration to a
 * LoggingGroupReconfigurator given at construction. Every execute method reads the current view
 * from the shared group manager and runs membership checks on the affected sub-view (active,
 * passive or transition). It then advances that sub-view into a new view and wraps the new view,
 * the action and the action's index in a GroupOptimizationResult. The check results are not read,
 * so a failed check only logs a warning and the next view is built anyway. A stored replica
 * transition is handed out through a synchronized read-and-clear.
 */
package jallavex.optimization.action.group;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.group.view.LocatedView;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.LoggingGroupReconfigurator;
import jallavex.transition.ReplicaTransition;

public class TestGroupOptimizer extends AbstractGroupOptimizer {

    /**
     * Read and reset to null in one synchronized step by retrieveTransition, so each stored
     * transition is returned at most once.
     */
    protected ReplicaTransition replicaTransition;

    public TestGroupOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager) {
        // The superclass receives a LoggingGroupReconfigurator as this optimizer's reconfigurator.
        super(self, groupManager, new LoggingGroupReconfigurator());
    }

    @Override
    public GroupOptimizationResult execute(AddAndRemoveActiveNodesAction action) {
        // Both checks test the same current active view before anything changes. Their boolean
        // results are dropped, so adding a node that is already a member, or removing one that is
        // not, only produces a warning.
        checkAdding(groupManager.getCurrentView().getActiveView(), action.getActiveAdd());
        checkRemoving(groupManager.getCurrentView().getActiveView(), action.getActiveRemove());

        // The add and the removal are applied together in one addAndRemoveNode call on the active
        // sub-view, and advanceActiveView builds the whole next view from it. For example, active
        // {A,B} with add C and remove B is meant to give active {A,C}.
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .advanceActiveView(groupManager.getCurrentView().getActiveView()
                        .addAndRemoveNode(action.getActiveAdd(), action.getActiveRemove()));
        // The proposed view travels with the action and its index, so the caller can match the
        // result to the action.
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    @Override
    public GroupOptimizationResult execute(AddActiveNodeAction action) {
        checkAdding(groupManager.getCurrentView().getActiveView(), action.getActiveAdd());

        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .advanceActiveView(groupManager.getCurrentView().getActiveView()
                        .addNode(action.getActiveAdd()));
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    @Override
    public GroupOptimizationResult execute(RemoveActiveNodeAction action) {
        checkRemoving(groupManager.getCurrentView().getActiveView(), action.getActiveRemove());

        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .advanceActiveView(groupManager.getCurrentView().getActiveView()
                        .removeNode(action.getActiveRemove()));
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    @Override
    public GroupOptimizationResult execute(AddAndRemovePassiveNodesAction action) {
        // Same pattern as the active variant, applied to the passive sub-view with the passive add
        // and remove nodes.
        checkAdding(groupManager.getCurrentView().getPassiveView(), action.getPassiveAdd());
        checkRemoving(groupManager.getCurrentView().getPassiveView(), action.getPassiveRemove());

        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .advancePassiveView(groupManager.getCurrentView().getPassiveView()
                        .addAndRemoveNode(action.getPassiveAdd(), action.getPassiveRemove()));
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    @Override
    public GroupOptimizationResult execute(AddPassiveNodeAction action) {
        checkAdding(groupManager.getCurrentView().getPassiveView(), action.getPassiveAdd());

        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .advancePassiveView(groupManager.getCurrentView().getPassiveView()
                        .addNode(action.getPassiveAdd()));
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    @Override
    public GroupOptimizationResult execute(RemovePassiveNodeAction action) {
        checkRemoving(groupManager.getCurrentView().getPassiveView(), action.getPassiveRemove());

        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .advancePassiveView(groupManager.getCurrentView().getPassiveView()
                        .removeNode(action.getPassiveRemove()));
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    /**
     * Returns the stored transition and clears it in the same synchronized call. A second call
     * returns null until the field is set again.
     */
    @Override
    public synchronized ReplicaTransition retrieveTransition() {
        logger.error("Getting replica transtiton: {}", replicaTransition);
        ReplicaTransition result = replicaTransition;
        replicaTransition = null;
        return result;
    }

    @Override
    public GroupOptimizationResult execute(AddTransitionNodeAction action,
            ReplicaTransitionCallback callback) {
        logger.debug("Executing {} on {}.", action, self);

        // The transition sub-view is checked and advanced the same way as the active and passive
        // views, with only an add check.
        checkAdding(groupManager.getCurrentView().getTransitionView(), action.getTransitionAdd());

        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .advanceTransitionView(groupManager.getCurrentView().getTransitionView()
                        .addNode(action.getTransitionAdd()));

        logger.debug("Sending modification result {} to group.", groupManager.getCurrentView());
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    @Override
    public GroupOptimizationResult execute(RemoveTransitionNodeAction action) {
        // The node must already be in the transition view. Otherwise a warning is logged and the
        // removal is still computed.
        checkRemoving(groupManager.getCurrentView().getTransitionView(),
                action.getTransitionRemove());

        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .advanceTransitionView(groupManager.getCurrentView().getTransitionView()
                        .removeNode(action.getTransitionRemove()));
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    /**
     * Returns true when the node is not yet in the view. A duplicate add logs a warning and
     * returns false. Debug text is only built when debug logging is on.
     */
    @Override
    protected boolean checkAdding(LocatedView view, NodeIdentifier node) {
        if (view.isMember(node)) {
            logger.warn("{} tries to add {}, who is already a view member ({}).", self, node, view);
            return false;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("{} adds {} to view ({}).", self, node, view);
            }
            return true;
        }
    }

    /**
     * Mirror of checkAdding: true only when the node is already a member, false with a warning
     * otherwise.
     */
    @Override
    protected boolean checkRemoving(LocatedView view, NodeIdentifier node) {
        if (!view.isMember(node)) {
            logger.warn("{} tries to remove {}, who is not a view member ({}).", self, node, view);
            return false;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("{} removes {} from view ({}).", self, node, view);
            }
            return true;
        }
    }

    /**
     * Uses the same membership test as checkRemoving, because a coordinator has to belong to the
     * view it coordinates.
     */
    @Override
    protected boolean checkCoordinator(LocatedView view, NodeIdentifier node) {
        if (!view.isMember(node)) {
            logger.warn("{} tries to establish coordinator {}, who is not a view member ({}).",
                    self, node, view);
            return false;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("{} establishes {} in view ({}).", self, node, view);
            }
            return true;
        }
    }

    @Override
    public GroupOptimizationResult execute(SwapNodesAction action) {
        // All five checks run against the current view before the swap: the active and passive
        // adds and removes, plus a check that the node entering the active view is now in the
        // transition view.
        checkAdding(groupManager.getCurrentView().getActiveView(), action.getActiveAdd());
        checkRemoving(groupManager.getCurrentView().getActiveView(), action.getActiveRemove());
        checkAdding(groupManager.getCurrentView().getPassiveView(), action.getPassiveAdd());
        checkRemoving(groupManager.getCurrentView().getPassiveView(), action.getPassiveRemove());
        checkRemoving(groupManager.getCurrentView().getTransitionView(), action.getActiveAdd());
        logger.error("Before Swap: {}", groupManager.getCurrentView());

        // Both branches put activeAdd in place of activeRemove in the active view and drop
        // activeAdd from the transition view. They differ only in the passive view: the
        // independent case gives four nodes to addAndRemoveTwoNodes, and the other applies only
        // passiveAdd and passiveRemove.
        ReconfigurableStandbyGroupView nextView = null;
        if (action.isActivePassiveIndependent()) {
            // The node leaving the active view moves into the passive view as well
            nextView = groupManager.getCurrentView()
                    .advanceActiveAndPassiveView(
                            groupManager.getCurrentView().getActiveView()
                                    .addAndRemoveNode(action.getActiveAdd(),
                                            action.getActiveRemove()),
                            groupManager.getCurrentView().getPassiveView()
                                    .addAndRemoveTwoNodes(action.getPassiveAdd(),
                                            action.getActiveRemove(), action.getActiveAdd(),
                                            action.getPassiveRemove()))
                    .advanceTransitionView(groupManager.getCurrentView().getTransitionView()
                            .removeNode(action.getActiveAdd()));
        } else {
            nextView = groupManager.getCurrentView()
                    .advanceActiveAndPassiveView(
                            groupManager.getCurrentView().getActiveView()
                                    .addAndRemoveNode(action.getActiveAdd(),
                                            action.getActiveRemove()),
                            groupManager.getCurrentView().getPassiveView()
                                    .addAndRemoveNode(action.getPassiveAdd(),
                                            action.getPassiveRemove()))
                    .advanceTransitionView(groupManager.getCurrentView().getTransitionView()
                            .removeNode(action.getActiveAdd()));
        }
        logger.error("After Swap: {}", nextView);

        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

    @Override
    public GroupOptimizationResult execute(EnsureCoordinatorAction action) {
        // The coordinator must be an active-view member, and as with the other checks a false
        // result only logs.
        checkCoordinator(groupManager.getCurrentView().getActiveView(), action.getCoordinator());

        // The next view comes from nextGroupCoordination on the current view, not from advancing a
        // sub-view.
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView()
                .nextGroupCoordination(action.getCoordinator());
        return new GroupOptimizationResult(action, action.getActionIndex(), nextView);
    }

}
