/*
 * Binds an optimization phase to one action of an OptimizationPlan, identified by its index. The
 * action runs either from the constructor, when automaticExecution is set, or in the phase's first
 * consensus instance after pending messages were handled. Result messages are sorted by action
 * index: those for this action are handled, those for later actions go to the manager's
 * out-of-context queue, and older ones are dropped. When the phase ends, transitionToNextPhase
 * chains to a phase for the next action, finishes the loop after the last action, or resets it.
 */
package jallavex.optimization.phases;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.AspectOptimizer;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.message.OptimizationResultMessage;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractOptimizationActionPhase<M extends OptimizationManager, O extends AspectOptimizer, C extends OptimizationConfiguration, A extends OptimizationAction>
        extends AbstractOptimizationPhase<M, O, C> implements OptimizationActionPhase {

    protected final OptimizationPlan optimizationPlan;
    protected final int actionIndex;
    protected final A action;
    protected final boolean automaticExecution;

    public AbstractOptimizationActionPhase(ReplicaGroupManager groupManager, boolean automaticTransition, M manager, O optimizer,
            C configuration, int optimizationIteration, OptimizationSender sender, List<OptimizationMessage> pendingMessages,
            int startConsensusInstance, int maximumDuration, OptimizationPlan optimizationPlan, int actionIndex, A action,
            boolean automaticExecution) {
        super(groupManager, automaticTransition, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
                startConsensusInstance, maximumDuration);

        this.optimizationPlan = optimizationPlan;
        this.action = action;
        this.actionIndex = actionIndex;
        this.automaticExecution = automaticExecution;
        // This runs inside the superclass constructor chain. An overriding
        // executeOptimizationAction already sees the fields assigned above, but fields declared in
        // subclasses, such as resultQuorum, are not yet assigned at this point.
        if (automaticExecution) {
            executeOptimizationAction(startConsensusInstance);
        }
    }

    @Override
    public void executeOptimizationAction(int consensusInstance) {
        logger.debug("Executing {} ({}) in consensus instance {} on {}.", action, actionIndex, consensusInstance, self);
        action.execute(optimizationIteration, actionIndex, consensusInstance);
    }

    public A getAction() {
        return this.action;
    }

    @Override
    protected void onFirstIteration(int consensusInstance) {
        super.onFirstIteration(consensusInstance);

        // super.onFirstIteration handles pending messages before this line, so results that
        // arrived early are processed before this node runs the action itself.
        if (!automaticExecution) {
            executeOptimizationAction(consensusInstance);
        }
    }

    /**
     * Narrows the base handling. Only result messages of the current iteration and action index
     * are handled; results for later actions go to the manager's out-of-context queue, where the
     * phases of those actions find them. Other message types of the current iteration stay in the
     * list untouched. Once this phase has ended, the rest goes to the phase that follows.
     */
    @Override
    protected void handlePendingMessages(int consensusInstance) {
        Iterator<OptimizationMessage> iterator = this.pendingMessages.iterator();

        while (iterator.hasNext()) {
            OptimizationMessage message = iterator.next();

            // Checked for each message, because handling one may already have moved the manager to
            // another phase. The remaining messages are then passed to the manager instead.
            if (manager.getPhase() != this) {
                manager.handleMessage(consensusInstance, message);
            } else if (message.getOptimizationIteration() < this.optimizationIteration) {
                iterator.remove();
            } else if (message.getOptimizationIteration() > this.optimizationIteration) {
                // message is ahead, keep it pending
            } else {
                if (message instanceof OptimizationResultMessage) {
                    int messageActionIndex = ((OptimizationResultMessage) message).getResult().getActionIndex();

                    if (messageActionIndex < this.actionIndex) {
                        iterator.remove();
                    } else if (messageActionIndex > this.actionIndex) {
                        // The message is queued with the manager but is not removed from this
                        // list.
                        manager.addOutOfContextMessage(message);
                    } else {
                        logger.info("Handling pendig message {}.", message);
                        // Handled messages stay in the list, so a later pass over the same list
                        // meets them again.
                        handleMessage(consensusInstance, message);
                    }
                }
            }
        }
    }

    /**
     * Returns true only on an exact index match. Ahead messages go to the manager's out-of-context
     * queue for a later action phase, and outdated ones are dropped.
     */
    protected boolean verifyActionIndex(int consensusInstance, OptimizationMessage message, int messageActionIndex) {
        // A message with a lower index is only logged; it is neither queued nor kept anywhere.
        if (messageActionIndex != this.actionIndex) {
            if (messageActionIndex > this.actionIndex) {
                logger.warn(
                        "{} received an ahead optimization message {}, which is ahead of the current view modification phase step {}. Storing message in out of context queue!",
                        logIdentity(consensusInstance), message, this.actionIndex);
                manager.addOutOfContextMessage(message);
            } else {
                logger.warn(
                        "{} received an outdated optimization message {}, which is ahead of the current view modification phase step {}. Discarding message!"
                                + "Storing message in out of context queue!",
                        logIdentity(consensusInstance), message, this.actionIndex);
            }
            return false;
        }
        return true;
    }

    @Override
    protected void transitionToNextPhase(int consensusInstance) {
        // With a plan of 3 actions, index 2 finishes the loop (3 == 2 + 1), and index 0 or 1 moves
        // to a phase for index 1 or 2. An empty plan, or an index past the end, resets the loop.
        // This override also serves the automatic transition at the phase's last consensus
        // instance.
        if (this.optimizationPlan.getActions().size() == this.actionIndex + 1) {
            finishOptimizationLoop(consensusInstance);
        } else if (this.optimizationPlan.getActions().size() > 0 && this.actionIndex + 1 < this.optimizationPlan.getActions().size()) {
            transitionToNextConfirmationPhase(consensusInstance, this.optimizationPlan, this.actionIndex + 1);
        } else {
            resetOptimizationLoop(consensusInstance);
        }
    }

    @Override
    public String toString() {
        // The range shown ends at start + maximumDuration - 1, which is the phase's last consensus
        // instance.
        return String.format("%s%d (#%d %d-%d) [%s] {consensus %d} [view %s]", this.getClass().getSimpleName(), self.getIdentifier(),
                this.optimizationIteration, this.startConsensusInstance, (this.startConsensusInstance + this.maximumDuration - 1),
                action.toString(), this.lastIteration, this.groupManager.getCurrentView().getIndex());
    }
}
