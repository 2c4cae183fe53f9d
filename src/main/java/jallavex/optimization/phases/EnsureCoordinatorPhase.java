/*
 * Runs a group optimization action whose completion needs, beyond the usual confirmation quorum, a
 * result message from one particular node: the coordinator taken from the action at construction.
 * Result messages reach this subclass's handler through the base class dispatch, are verified, and
 * then go to addConfirmation, which flags the coordinator's reply before passing it on to the base
 * bookkeeping. canTransition and mustReset both read that flag, so the phase only moves on after
 * the coordinator's reply, and without that reply it is reset.
 */
package jallavex.optimization.phases;

import jallavex.common.EqualValueSynchronization;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.OptimizationResult;
import jallavex.optimization.action.group.EnsureCoordinatorAction;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.action.group.TransitionResult;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.message.GroupModificationResultMessage;
import jallavex.optimization.message.OptimizationMessage;

import java.util.List;

public class EnsureCoordinatorPhase
        extends GroupOptimizationActionPhase
{

    protected final NodeIdentifier coordinator;

    protected boolean hasCoordinatorConfirmed;

    protected final EqualValueSynchronization<TransitionResult> transitionResultQuorum;

    public EnsureCoordinatorPhase(final ReplicaGroupManager groupManager, final OptimizationManager manager,
                                  final GroupOptimizer optimizer, final OptimizationConfiguration configuration,
                                  final int optimizationIteration, final OptimizationSender sender,
                                  final List<OptimizationMessage> pendingMessages, final int startConsensusInstance,
                                  final int maximumDuration, final LocationOptimizationPlan optimizationPlan,
                                  final int actionIndex, final EnsureCoordinatorAction action,
                                  final boolean automaticExecution)
    {
        super(groupManager, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
              startConsensusInstance, maximumDuration, optimizationPlan, actionIndex, action, automaticExecution);

        this.coordinator = action.getCoordinator();
        this.hasCoordinatorConfirmed = false;

        // Takes the majority quorum size of the view that is current when the phase is
        // constructed.
        this.transitionResultQuorum = new EqualValueSynchronization<>(self,
            groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
    }


    public void handleMessage(final int consensusInstance, final GroupModificationResultMessage message)
    {
        // Unverifiable messages are dropped before the coordinator check, so such a message from
        // the coordinator never sets the flag.
        if (!verifyActionResultMessage(consensusInstance, message)) {
            logger.warn("{} received UNVERIFIABLE result message from {}: {}", logIdentity(consensusInstance),
                        message.getNode(), message);
            return;
        }

        logger.warn("{} received result message from {}: {}", logIdentity(consensusInstance), message.getNode(),
                    message);
        addConfirmation(consensusInstance, message.getNode(), message.getResult());
    }

    protected boolean canTransition(final int consensusInstance)
    {
        // A confirmed quorum alone is not enough: if every other replica confirms but the
        // coordinator has not replied, this stays false.
        return wasOptimizationConfirmed(consensusInstance) && hasCoordinatorConfirmed;
    }

    protected void addConfirmation(final int consensusInstance, final NodeIdentifier sender,
                                   final OptimizationResult value)
    {
        // The flag is set whatever result value the coordinator sends; the value itself is only
        // handed on to the base bookkeeping.
        if (sender.equals(coordinator)) {
            hasCoordinatorConfirmed = true;
        }
        super.addConfirmation(consensusInstance, sender, value);
    }

    protected boolean mustReset(final int consensusInstance)
    {
        // Resets when the coordinator never replied, even if the confirmation quorum was otherwise
        // met, or when the base reports a failed optimization.
        return !hasCoordinatorConfirmed || didOptimizationFail(consensusInstance);
    }
}
