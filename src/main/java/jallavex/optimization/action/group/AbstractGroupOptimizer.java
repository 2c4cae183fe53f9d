/*
 * Applies group optimization actions to the replica group's membership views, with one execute
 * overload per action type. Each overload checks the named nodes against the matching active,
 * passive or transition sub-view of the group manager's current view. It then builds the next view
 * by advancing that sub-view and passes it to the group reconfigurator with the action's execution
 * consensus instance. The result holds the action, its index and the view read back from the group
 * manager. The membership checks only log, and the execute methods build and apply the next view
 * whatever they return. Adding this node to the transition view also stores a ReplicaTransition,
 * which retrieveTransition hands out once.
 */
package jallavex.optimization.action.group;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.group.view.LocatedView;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.action.AbstractOptimizer;
import jallavex.transition.ReplicaTransition;

public abstract class AbstractGroupOptimizer extends AbstractOptimizer implements GroupOptimizer {

    /**
     * Receives every next view built here; each execute overload calls reconfigure exactly once.
     */
    protected final GroupReconfigurator groupReconfigurator;
    /**
     * Pending transition for this node. It is set only when an AddTransitionNodeAction adds this
     * node and is cleared by retrieveTransition, so it is null while none is pending.
     */
    protected ReplicaTransition replicaTransition;

    /**
     * The node identity and group manager are passed up; self, groupManager and logger used below
     * are inherited.
     */
    public AbstractGroupOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager, GroupReconfigurator groupReconfigurator) {
        super(self, groupManager);
        this.groupReconfigurator = groupReconfigurator;
    }


    @Override
    public GroupReconfigurator getGroupReconfigurator() {
        return groupReconfigurator;
    }

    /**
     * Replaces one active member with another in a single step. Both nodes are checked against the
     * same current active view, and addAndRemoveNode yields one new active view, so both changes
     * go out in one reconfiguration.
     */
    @Override
    public GroupOptimizationResult execute(AddAndRemoveActiveNodesAction action) {
        // Check correctness
        checkAdding(groupManager.getCurrentView().getActiveView(), action.getActiveAdd());
        checkRemoving(groupManager.getCurrentView().getActiveView(), action.getActiveRemove());

        // Add and remove node
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().advanceActiveView(groupManager.getCurrentView().getActiveView().addAndRemoveNode(action.getActiveAdd(), action.getActiveRemove()));

        // The view put into the result is read from the group manager after this call rather than
        // taken from nextView, so it is whatever the manager holds once reconfiguration returns.
        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

    @Override
    public GroupOptimizationResult execute(AddActiveNodeAction action) {
        // Check correctness
        checkAdding(groupManager.getCurrentView().getActiveView(), action.getActiveAdd());

        // Add node
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().advanceActiveView(groupManager.getCurrentView().getActiveView().addNode(action.getActiveAdd()));

        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

    @Override
    public GroupOptimizationResult execute(RemoveActiveNodeAction action) {
        // Check correctness
        checkRemoving(groupManager.getCurrentView().getActiveView(), action.getActiveRemove());

        // Remove node
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().advanceActiveView(groupManager.getCurrentView().getActiveView().removeNode(action.getActiveRemove()));

        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

    @Override
    public GroupOptimizationResult execute(AddAndRemovePassiveNodesAction action) {
        // Check correctness
        checkAdding(groupManager.getCurrentView().getPassiveView(), action.getPassiveAdd());
        checkRemoving(groupManager.getCurrentView().getPassiveView(), action.getPassiveRemove());

        // Add and remove node
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().advancePassiveView(groupManager.getCurrentView().getPassiveView().addAndRemoveNode(action.getPassiveAdd(), action.getPassiveRemove()));

        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

    @Override
    public GroupOptimizationResult execute(AddPassiveNodeAction action) {
        // Check correctness
        checkAdding(groupManager.getCurrentView().getPassiveView(), action.getPassiveAdd());

        // Add node
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().advancePassiveView(groupManager.getCurrentView().getPassiveView().addNode(action.getPassiveAdd()));

        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

    @Override
    public GroupOptimizationResult execute(RemovePassiveNodeAction action) {
        // Check correctness
        checkRemoving(groupManager.getCurrentView().getPassiveView(), action.getPassiveRemove());

        // Remove node
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().advancePassiveView(groupManager.getCurrentView().getPassiveView().removeNode(action.getPassiveRemove()));

        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

    /**
     * Hands out the pending transition once. The field is cleared in the same synchronized call,
     * so a second call returns null until another AddTransitionNodeAction adds this node.
     */
    @Override
    public synchronized ReplicaTransition retrieveTransition() {
        logger.error("Getting replica transtiton: {}", replicaTransition);
        ReplicaTransition result = replicaTransition;
        replicaTransition = null;
        return result;
    }

    /**
     * Adds a node to the transition view; unlike the other overloads it also takes the callback
     * that the stored ReplicaTransition will carry.
     */
    @Override
    public GroupOptimizationResult execute(AddTransitionNodeAction action, ReplicaTransitionCallback callback) {
        logger.debug("Executing {} on {}.", action, self);

        // Check correctness
        checkAdding(groupManager.getCurrentView().getTransitionView(), action.getTransitionAdd());

        // Add node
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().advanceTransitionView(groupManager.getCurrentView().getTransitionView().addNode(action.getTransitionAdd()));

        // Only the node being added records a transition, built from the action's optimization
        // interval, initiation consensus instance and the callback; any other node just
        // reconfigures.
        if (self.equals(action.getTransitionAdd()))
            replicaTransition = new ReplicaTransition(action.getOptimizationInterval(), action.getInitiationConsensusInstance(), callback);

        logger.debug("Reconfigure group to {}.", nextView);
        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());
        logger.debug("Sending modification result {} to group.", groupManager.getCurrentView());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

    @Override
    public GroupOptimizationResult execute(RemoveTransitionNodeAction action) {
        // Check correctness
        checkRemoving(groupManager.getCurrentView().getTransitionView(), action.getTransitionRemove());

        // Remove node
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().advanceTransitionView(groupManager.getCurrentView().getTransitionView().removeNode(action.getTransitionRemove()));

        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }


    /**
     * Returns true when node is not yet in view, and false with a warning when it already is; the
     * view itself is not changed here.
     */
    protected boolean checkAdding(LocatedView view, NodeIdentifier node) {
        if (view.isMember(node)) {
            logger.warn("{} tries to add {}, who is already a view member ({}).", self, node, view);
            return false;
        }

        if (logger.isDebugEnabled())
            logger.debug("{} adds {} to view ({}).", self, node, view);
        return true;
    }

    /**
     * Mirror of checkAdding: returns true only when node is currently a member of view.
     */
    protected boolean checkRemoving(LocatedView view, NodeIdentifier node) {
        if (!view.isMember(node)) {
            logger.warn("{} tries to remove {}, who is not a view member ({}).", self, node, view);
            return false;
        }

        if (logger.isDebugEnabled())
            logger.debug("{} removes {} from view ({}).", self, node, view);
        return true;
    }

    /**
     * Same membership test as checkRemoving, used to confirm that the node to become coordinator
     * already belongs to the view.
     */
    protected boolean checkCoordinator(LocatedView view, NodeIdentifier node) {
        if (!view.isMember(node)) {
            logger.warn("{} tries to establish coordinator {}, who is not a view member ({}).", self, node, view);
            return false;
        }

        if (logger.isDebugEnabled())
            logger.debug("{} establishes {} in view ({}).", self, node, view);
        return true;
    }


    /**
     * Moves nodes between the active, passive and transition views in one reconfiguration.
     * activeAdd must come from the transition view, so it is checked as a removal there and
     * dropped from the transition view in both branches below.
     */
    @Override
    public GroupOptimizationResult execute(SwapNodesAction action) {
        // Check correctness
        checkAdding(groupManager.getCurrentView().getActiveView(), action.getActiveAdd());
        checkRemoving(groupManager.getCurrentView().getActiveView(), action.getActiveRemove());
        checkAdding(groupManager.getCurrentView().getPassiveView(), action.getPassiveAdd());
        checkRemoving(groupManager.getCurrentView().getPassiveView(), action.getPassiveRemove());
        checkRemoving(groupManager.getCurrentView().getTransitionView(), action.getActiveAdd());

        logger.error("Before Swap: {}", groupManager.getCurrentView());

        // Add and remove node
        ReconfigurableStandbyGroupView nextView = null;
        // When the action reports active and passive as independent, the passive change involves
        // all four nodes, passed to addAndRemoveTwoNodes as passiveAdd, activeRemove, activeAdd,
        // passiveRemove. Otherwise only passiveAdd and passiveRemove change the passive view.
        if (action.isActivePassiveIndependent()) {
            // Active and passive views advance together first, then the transition view is
            // advanced on that result; each sub-view is derived from the view current before the
            // swap.
            nextView = groupManager.getCurrentView()
                    .advanceActiveAndPassiveView(
                            groupManager.getCurrentView().getActiveView().addAndRemoveNode(action.getActiveAdd(), action.getActiveRemove()),
                            groupManager.getCurrentView().getPassiveView().addAndRemoveTwoNodes(action.getPassiveAdd(), action.getActiveRemove(), action.getActiveAdd(), action.getPassiveRemove())
                    )
                    .advanceTransitionView(
                        groupManager.getCurrentView().getTransitionView().removeNode(action.getActiveAdd())
                    );
        } else {
            nextView = groupManager.getCurrentView()
                    .advanceActiveAndPassiveView(
                            groupManager.getCurrentView().getActiveView().addAndRemoveNode(action.getActiveAdd(), action.getActiveRemove()),
                            groupManager.getCurrentView().getPassiveView().addAndRemoveNode(action.getPassiveAdd(), action.getPassiveRemove())
                    )
                    .advanceTransitionView(
                            groupManager.getCurrentView().getTransitionView().removeNode(action.getActiveAdd())
                    );
        }

        logger.error("After Swap: {}", nextView);

        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

    /**
     * Makes a node the group's coordinator. The node is checked against the active view, and
     * nextGroupCoordination builds the next view from the current one.
     */
    @Override
    public GroupOptimizationResult execute(EnsureCoordinatorAction action) {
        // Check correctness
        checkCoordinator(groupManager.getCurrentView().getActiveView(), action.getCoordinator());

        // Establish coordinator
        ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView().nextGroupCoordination(action.getCoordinator());

        groupReconfigurator.reconfigure(nextView, action.getExecutionConsensusInstance());

        // Send view back
        return new GroupOptimizationResult(action, action.getActionIndex(), groupManager.getCurrentView());
    }

}
