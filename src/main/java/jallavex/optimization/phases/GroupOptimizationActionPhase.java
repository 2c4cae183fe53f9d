/*
 * Drives one group optimization action from a location optimization plan through execution and
 * result confirmation. executeOptimizationAction hands the action this phase as its callback. When
 * the action reports back through onActionExecuted, the phase marks it executed and sends a result
 * message carrying the action's result. Incoming result messages arrive through handleMessage,
 * which drops them when the phase is not active or not the manager's current phase, then verifies
 * each one and records it through the base class's addConfirmation. Subclasses can override the
 * typed result handler, because the dispatch calls it virtually.
 */
package jallavex.optimization.phases;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.OptimizationResult;
import jallavex.optimization.action.group.GroupOptimizationAction;
import jallavex.optimization.action.group.GroupOptimizationActionCallback;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.message.GroupModificationResultMessage;
import jallavex.optimization.message.OptimizationMessage;

import java.util.List;

public class GroupOptimizationActionPhase
        extends AbstractOptimizationActionConfirmationPhase<OptimizationManager, GroupOptimizer, OptimizationConfiguration, GroupOptimizationAction, OptimizationResult>
        implements GroupOptimizationActionCallback
{

    public GroupOptimizationActionPhase(final ReplicaGroupManager groupManager,
                                        final OptimizationManager manager, final GroupOptimizer optimizer,
                                        final OptimizationConfiguration configuration, final int optimizationIteration,
                                        final OptimizationSender sender,
                                        final List<OptimizationMessage> pendingMessages,
                                        final int startConsensusInstance, final int maximumDuration,
                                        final LocationOptimizationPlan optimizationPlan, final int actionIndex,
                                        final GroupOptimizationAction action, final boolean automaticExecution)
    {
        super(groupManager, false, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
              startConsensusInstance, maximumDuration, optimizationPlan, actionIndex, action, automaticExecution);
    }

    public void printExecution(final int consensusInstance)
    {
        // The printed range ends at the last instance this phase covers, which is start plus
        // duration minus one; with start 200 and duration 10 it reads 200-209.
        final String execution = String.format("%s%d [%s] (#%d %d-%d) in %d (%s)",
                                               this.getClass().getSimpleName(), self.getIdentifier(),
                                               action.getClass().getSimpleName(), optimizationIteration, startConsensusInstance,
                                               startConsensusInstance + maximumDuration - 1, consensusInstance,
                                               groupManager.getCurrentView().getIndex());
        System.out.println(execution);
        logger.aspectInfo(execution);
    }

    @Override
    public void executeOptimizationAction(int consensusInstance)
    {
        logger.debug("Executing {} ({}) in consensus instance {} on {}.", action, actionIndex, consensusInstance, self);
        // Passes this phase as the callback, so the result message is sent from onActionExecuted
        // rather than here.
        action.execute(optimizationIteration, actionIndex, consensusInstance, optimizer, this);
    }

    @Override
    public void onActionExecuted(final GroupOptimizationAction action, final int consensusInstance)
    {
        // Rejects reports for any action other than the one this phase was built with, so a stray
        // callback cannot confirm or broadcast a different action's result.
        if (!this.action.equals(action)) {
            throw new IllegalStateException("Reported unknown action execution!");
        }
        this.action.confirmExecution(consensusInstance);
        sender.send(new GroupModificationResultMessage(self, optimizationIteration, action.getResult()));
    }

    @Override
    public void handleMessage(int consensusInstance, OptimizationMessage message)
    {
        // checkMessage runs before the activity check, so it sees every message, including those
        // that are then ignored.
        checkMessage(consensusInstance, message);
        if (!this.active.get() || manager.getPhase() != this) {
            return;
        }

        switch (message.getType()) {
            case GroupModificationResultMessage:
                handleMessage(consensusInstance, (GroupModificationResultMessage) message);
                break;
            default:
                super.handleMessage(consensusInstance, message);
                break;
        }
    }

    public void handleMessage(final int consensusInstance, final GroupModificationResultMessage message)
    {
        if (!verifyActionResultMessage(consensusInstance, message)) {
            // Unverifiable result messages are dropped silently and never counted toward
            // confirmation.
            return;
        }

        addConfirmation(consensusInstance, message.getNode(), message.getResult());
    }

}
