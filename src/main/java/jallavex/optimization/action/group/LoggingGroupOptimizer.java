/*
 * A no-op GroupOptimizer and LocationOptimizer: each execute overload writes the requested action
 * to the log at info level and returns null. Because GroupOptimizationAction.execute stores
 * whatever doExecute returns, actions run against this optimizer end with a null result, while
 * their callback is still invoked. The reconfigurator, backend and transition getters likewise log
 * and return null, so callers receive null from every method here.
 */
package jallavex.optimization.action.group;

import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.location.LocationOptimizer;
import jallavex.optimization.action.provisioning.AttachNodeAction;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationResult;
import jallavex.optimization.action.provisioning.WakeNodeAction;
import jallavex.transition.ReplicaTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.backend.ProvisioningBackend;

public class LoggingGroupOptimizer implements GroupOptimizer, LocationOptimizer {

    /**
     * Named after the runtime class through getClass(), so a subclass logs under its own name.
     */
    protected final Logger logger;

    public LoggingGroupOptimizer() {
        logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * Every action overload routes through here, so the log line is the action's toString. For
     * example, a RemoveActiveNodeAction with duration 3 and node 5 logs "RemoveActiveNodeAction
     * (3): Active::Remove:5".
     */
    protected void logAction(final OptimizationAction action) {
        logger.info("Logging optimizer logs {}.", action);
    }

    @Override
    public GroupOptimizationResult execute(final AddAndRemoveActiveNodesAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupOptimizationResult execute(final AddActiveNodeAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupOptimizationResult execute(final RemoveActiveNodeAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupOptimizationResult execute(final AddAndRemovePassiveNodesAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupOptimizationResult execute(final AddPassiveNodeAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupOptimizationResult execute(final RemovePassiveNodeAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupOptimizationResult execute(AddTransitionNodeAction action, ReplicaTransitionCallback callback) {
        logAction(action);
        return null;
    }

    @Override
    public ReplicaTransition retrieveTransition() {
        // Logs a fixed message, since this method has no action argument to print.
        logger.info("Logging optimizer retrieves tranisiton.");
        return null;
    }

    @Override
    public GroupOptimizationResult execute(final RemoveTransitionNodeAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupOptimizationResult execute(final SwapNodesAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupOptimizationResult execute(EnsureCoordinatorAction action) {
        logAction(action);
        return null;
    }

    @Override
    public GroupReconfigurator getGroupReconfigurator() {
        logger.info("{}.getGroupReconfigurator() :: null", getClass().getSimpleName());
        return null;
    }

    /**
     * These two provisioning overloads are not declared in GroupOptimizer, so they serve the
     * LocationOptimizer side. They behave the same way: log the action and return null.
     */
    @Override
    public ProvisioningOptimizationResult execute(final WakeNodeAction action) {
        logAction(action);
        return null;
    }

    @Override
    public ProvisioningOptimizationResult execute(final AttachNodeAction action) {
        logAction(action);
        return null;
    }

    @Override
    public ProvisioningBackend getBackend() {
        logger.info("{}.getBackend() :: null", getClass().getSimpleName());
        return null;
    }

}
