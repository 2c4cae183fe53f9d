/*
 * Coordinates adding a transition node. The transition node calls onReplicaTransitioned when it
 * has finished and sends its own result. Each replica relays the first result it receives from the
 * scheduled node as a TransitionConfirmationMessage. Confirmations from active nodes that name the
 * expected node feed an equal-value quorum, and each one triggers checkTransitioning.
 * canTransition and mustReset combine the action's state with the quorum's state to decide whether
 * to advance or to reset.
 */
package jallavex.optimization.phases;

import jallavex.common.EqualValueSynchronization;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.group.AddTransitionNodeAction;
import jallavex.optimization.action.group.DefaultTransitionResult;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.action.group.ReplicaTransitionCallback;
import jallavex.optimization.action.group.TransitionResult;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.message.TransitionConfirmationMessage;
import jallavex.optimization.message.TransitionResultMessage;

import java.util.List;

/**
 * Phase that adds a transition node. It can only advance once the action is confirmed and a
 * majority quorum of equal transition results has been relayed by active replicas. On the
 * transition node, its finished transition confirms the action: the state it was given holds the
 * view with the node in transition, and the confirmations may lie in that state's checkpoint.
 */
public class TransitionNodePhase extends GroupOptimizationActionPhase implements ReplicaTransitionCallback {

	/**
	 * Taken from the action's getTransitionAdd; results from any other sender and confirmations
	 * naming any other node are ignored.
	 */
	protected final NodeIdentifier transitionNode;

	/**
	 * Set after the first valid result has been relayed, so each replica sends at most one
	 * confirmation per phase, even if the transition node repeats its result.
	 */
	protected boolean hasNodeReportedTransition;
	/**
	 * No explicit initializer, so it starts as false; only onReplicaTransitioned sets it.
	 */
	protected boolean hasTransitioned;
	protected final EqualValueSynchronization<TransitionResult> transitionResultQuorum;

	public TransitionNodePhase(ReplicaGroupManager groupManager, OptimizationManager manager,
								GroupOptimizer optimizer, OptimizationConfiguration configuration,
								int optimizationIteration, OptimizationSender sender,
								List<OptimizationMessage> pendingMessages, int startConsensusInstance,
								int maximumDuration, LocationOptimizationPlan optimizationPlan, int actionIndex,
								AddTransitionNodeAction action, boolean automaticExecution) {
		super(groupManager, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
				startConsensusInstance, maximumDuration, optimizationPlan, actionIndex, action, automaticExecution);

		transitionNode = action.getTransitionAdd();

		hasNodeReportedTransition = false;
		// Sized from the majority quorum of the view current at construction.
		transitionResultQuorum = new EqualValueSynchronization<>(self, groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
	}

	@Override
	public void onReplicaTransitioned(int consensusInstance) {
		logger.debug("Sending out transition result in consensus instance {}.", consensusInstance);
		hasTransitioned = true;
		// The result names this replica as the transition node, so it passes the node checks on
		// receivers where this replica is the scheduled transition node.
		sender.send(new TransitionResultMessage(self, optimizationIteration, new DefaultTransitionResult(self)));
	}

	@Override
	public void executeOptimizationAction(int consensusInstance) {
		logger.debug("Executing {} ({}) in consensus instance {} on {}.", action, actionIndex, consensusInstance, self);
		// There is no active-view check here, unlike ProvisioningOptimizationActionPhase, so every
		// replica that reaches this call executes the action.
		action.execute(optimizationIteration, actionIndex, consensusInstance, optimizer, this);
	}

	@Override
	public void handleMessage(int consensusInstance, OptimizationMessage message) {
		checkMessage(consensusInstance, message);
		if (!this.active.get() || manager.getPhase() != this) {
			return;
		}
		logger.debug("Received {} in consensus instance {}.", message, consensusInstance);
		switch (message.getType()) {
			case TransitionResultMessage:
				handleMessage(consensusInstance, (TransitionResultMessage) message);
				break;
			case TransitionConfirmationMessage:
				handleMessage(consensusInstance, (TransitionConfirmationMessage) message);
				break;
			default:
				super.handleMessage(consensusInstance, message);
				break;
		}
	}

	public void handleMessage(int consensusInstance, TransitionResultMessage message) {
		// Only the scheduled transition node may send results; the sender's membership in the
		// active view is not checked here.
		if (!message.getNode().equals(transitionNode)) {
			logger.warn("{} received transition result from {}, which is not scheduled for transition: {}! Ignoring message.",
					logIdentity(consensusInstance), message.getNode(), transitionNode);
			return;
		}

		logger.warn("{} received transition result message from {}: {}", logIdentity(consensusInstance), message.getNode(), message);

		if (!hasNodeReportedTransition) {
			// The confirmation carries the received result unchanged, so all replicas vote on the
			// transition node's own value.
			sender.send(new TransitionConfirmationMessage(self, optimizationIteration, message.getTransitionResult()));
			hasNodeReportedTransition = true;
		}
	}

	public void handleMessage(int consensusInstance, TransitionConfirmationMessage message) {
		// Confirmations from nodes outside the active view are not counted.
		if (!verifyActiveNode(consensusInstance, message))
			return;

		logger.warn("{} received transition confirmation message from {}: {}", logIdentity(consensusInstance), message.getNode(), message);

		if (!message.getTransitionResult().getTransitionNode().equals(transitionNode)) {
			logger.warn("{} received transition confirmation from {} for node {}, but is expectiong node: {}! Ignoring message.",
					logIdentity(consensusInstance), message.getNode(), message.getTransitionResult().getTransitionNode(), transitionNode);
			return;
		}

		// The return value of addValue is not used; checkTransitioning re-evaluates the conditions
		// after every accepted confirmation.
		transitionResultQuorum.addValue(message.getNode(), message.getTransitionResult());

		checkTransitioning(consensusInstance);
	}

	@Override
	protected boolean canTransition(int consensusInstance) {
		// Both the action confirmation, or the node's own finished transition, and the transition
		// quorum are required.
		return (hasTransitioned || wasOptimizationConfirmed(consensusInstance)) && wasTransitionConfirmed(consensusInstance);
	}

	protected boolean wasTransitionConfirmed(int consensusInstance) {
		boolean result = transitionResultQuorum.isQuorumReached();
		if (result) {
			logger.info("{} received {} matching transition confirmations from {} nodes ({}) until consensus instance {}.",
					logIdentity(consensusInstance), transitionResultQuorum.getCount(transitionResultQuorum.getResult()),
					transitionResultQuorum.getNodeCount(), transitionResultQuorum.getResult(), consensusInstance);
		}
		return result;
	}

	@Override
	protected boolean mustReset(int consensusInstance) {
		// The phase resets if either the action failed or the transition quorum can no longer
		// form.
		return didOptimizationFail(consensusInstance) || didTransitionFail(consensusInstance);
	}

	protected boolean didTransitionFail(int consensusInstance) {
		// Failure means every node in the view has sent a confirmation without any result reaching
		// the quorum. For example, with four nodes, four confirmations that include no majority of
		// equal results lead to a reset. The node count is read from the current view, while the
		// quorum size was fixed at construction.
		boolean result = !transitionResultQuorum.isQuorumReached() && transitionResultQuorum.getNodeCount() == groupManager.getCurrentView().getFaultTolerance().getNumberOfNodes();
		if (result) {
			logger.warn("{} received transition confirmations from {} nodes until consensus {}, but was not able to reach a quorum for action {}!",
					logIdentity(consensusInstance), transitionResultQuorum.getNodeCount(), consensusInstance, action);
		}
		return result;
	}

}
