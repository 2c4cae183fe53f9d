/*
 * Collects the results that nodes report after executing one optimization action and decides
 * whether the action is confirmed. Subclasses check each result message with
 * verifyActionResultMessage and pass its value to addConfirmation. addConfirmation stores the
 * value in resultQuorum and re-evaluates the phase at once. A matching quorum moves on through the
 * inherited transitionToNextPhase, to the next action or to the end of the loop. Answers from
 * every node without a quorum reset the loop instead, and both outcomes pass the base class guard,
 * so only the first one takes effect.
 */
package jallavex.optimization.phases;

import jallavex.common.EqualValueSynchronization;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.AspectOptimizer;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.message.OptimizationResultMessage;

import java.util.List;

public abstract class AbstractOptimizationActionConfirmationPhase<M extends OptimizationManager, O extends AspectOptimizer, C extends OptimizationConfiguration, A extends OptimizationAction, R>
        extends AbstractOptimizationActionPhase<M, O, C, A> implements OptimizationActionConfirmationPhase {

    /**
     * Holds the values reported by each sender. wasOptimizationConfirmed and didOptimizationFail
     * read its quorum state and node count.
     */
    protected final EqualValueSynchronization<R> resultQuorum;

    public AbstractOptimizationActionConfirmationPhase(ReplicaGroupManager groupManager, boolean automaticTransition, M manager,
            O optimizer, C configuration, int optimizationIteration, OptimizationSender sender,
            List<OptimizationMessage> pendingMessages, int startConsensusInstance, int maximumDuration,
            OptimizationPlan optimizationPlan, int actionIndex, A action, boolean automaticExecution) {
        super(groupManager, automaticTransition, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
                startConsensusInstance, maximumDuration, optimizationPlan, actionIndex, action, automaticExecution);

        // The quorum size is read from the view that is current at construction and then stays
        // fixed, whereas didOptimizationFail reads the node count from the view at each check.
        this.resultQuorum = new EqualValueSynchronization<>(self, groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
    }

    /**
     * Accepts only messages from nodes in the active view that carry this phase's action index. A
     * message for a later action is queued in the manager's out-of-context queue by
     * verifyActionIndex, and this method still returns false for it.
     */
    protected boolean verifyActionResultMessage(int consensusInstance, OptimizationResultMessage message) {
        // The active-view check runs first, so a message from a node outside the view never
        // reaches verifyActionIndex and is never queued for a later action.
        if (verifyActiveNode(consensusInstance, message)) {
            if (verifyActionIndex(consensusInstance, message, message.getResult().getActionIndex())) {
                if (logger.isDebugEnabled()) {
                    // Hash codes let results from different nodes be compared in the log without
                    // printing them in full.
                    logger.debug("{} ({}) Result: {} ({})", message.getClass().getSimpleName(), message.getResult().getResult().hashCode(),
                            message.getResult().getModification(), message.getResult().getModification().hashCode());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every confirmation triggers a fresh check, so the phase can advance in the same consensus
     * instance in which the deciding value arrives.
     */
    protected void addConfirmation(int consensusInstance, NodeIdentifier sender, R value) {
        this.resultQuorum.addValue(sender, value);

        checkTransitioning(consensusInstance);
    }

    /**
     * Confirmation wins over failure: the reset branch is tried only while no quorum exists.
     */
    protected void checkTransitioning(int consensusInstance) {
        if (canTransition(consensusInstance)) {
            transitionToNextPhase(consensusInstance);
        } else if (mustReset(consensusInstance)) {
            resetOptimizationLoop(consensusInstance);
        }
    }

    /**
     * Override point that lets subclasses add conditions to the plain quorum check; mustReset
     * plays the same role for failure.
     */
    protected boolean canTransition(int consensusInstance) {
        return wasOptimizationConfirmed(consensusInstance);
    }

    protected boolean wasOptimizationConfirmed(int consensusInstance) {
        boolean result = this.resultQuorum.isQuorumReached();
        if (result) {
            logger.info("{} received {} matching action execution confirmations from {} nodes ({}) until consensus instance {}.",
                    logIdentity(consensusInstance), this.resultQuorum.getCount(this.resultQuorum.getResult()), this.resultQuorum.getNodeCount(),
                    this.resultQuorum.getResult(), consensusInstance);
        }
        return result;
    }

    protected boolean mustReset(int consensusInstance) {
        return didOptimizationFail(consensusInstance);
    }

    /**
     * Equality is required, so the loop resets only once the number of reporting nodes matches the
     * view's node count exactly. For example, with 4 nodes and a quorum size of 3, answers split 2
     * to 2 reset the loop, while a split of 2 to 1 keeps waiting for the fourth node.
     */
    protected boolean didOptimizationFail(int consensusInstance) {
        // If all nodes answered but no quorum was reached, we have to reset.
        boolean result = !this.resultQuorum.isQuorumReached()
                && resultQuorum.getNodeCount() == groupManager.getCurrentView().getFaultTolerance()
                        .getNumberOfNodes();
        if (result) {
            logger.warn("{} received action execution confirmations from {} nodes until consensus {}, but was not able to reach a quorum for action {} !",
                    logIdentity(consensusInstance), resultQuorum.getNodeCount(), consensusInstance, this.action);
        }
        return result;
    }
}
