package jallavex.optimization;

import jallavex.communication.client.SendData;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.AspectOptimizer;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.phases.OffsetPhase;
import jallavex.optimization.phases.OptimizationPhase;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of an {@link OptimizationManager}.
 * <p>
 * The {@link AbstractOptimizationManager} handles execution of an optimization through an {@link AspectOptimizer}. The
 * optimization consists of a number of {@link OptimizationPhase}s, where each {@link OptimizationPhase} has separate
 * logic of handling events happening to the protocol during the execution of the optimization. As optimizations are
 * executed in sequence, each phase is responsible for initiating the next one, so that the optimization is fully
 * executed.
 * <p>
 * Depending on the {@link AspectOptimizer}, the concrete {@link OptimizationManager} is responsible for providing the
 * correct {@link OptimizationPhase}s.
 * 
 * @param <O>
 *            the type of the {@link AspectOptimizer} the {@link AbstractOptimizationManager} uses
 * @param <C>
 *            the type of the {@link OptimizationConfiguration} this {@link AbstractOptimizationManager} uses
 */
public abstract class AbstractOptimizationManager<O extends AspectOptimizer, C extends OptimizationConfiguration>
		implements OptimizationManager {

	protected final Logger logger;
	protected final NodeIdentifier self;

	protected final ReplicaGroupManager groupManager;

	/**
	 * The current iteration. All {@link OptimizationMessage}s from other iterations are discarded.
	 */
	protected int optimizationIteration;
	/**
	 * The starting consensus instance this {@link AbstractOptimizationManager} was activated for.
	 */
	protected int startConsensusInstance;

	protected final OptimizationSender sender;

	/**
	 * The {@link AspectOptimizer} this {@link AbstractOptimizationManager} executes.
	 */
	protected final O optimizer;
	/**
	 * The {@link OptimizationConfiguration} of the {@link OptimizationManager}.
	 */
	protected C configuration;

	protected final OutOfContextMessages outOfContextMessages;

	/**
	 * The current phase; every protocol callback below delegates to it, and only nextPhase, reset
	 * and subclass phase switches replace it.
	 */
	protected OptimizationPhase phase;

	public AbstractOptimizationManager(ReplicaGroupManager groupManager, int optimizationIteration,
			int startConsensusInstance, O optimizer, C configuration) {
		this(groupManager, optimizationIteration, startConsensusInstance, optimizer, configuration,
				new DefaultOptimizationSender(groupManager));
	}

	public AbstractOptimizationManager(ReplicaGroupManager groupManager, int optimizationIteration,
			int startConsensusInstance, O optimizer, C configuration, OptimizationSender sender) {
		this.groupManager = groupManager;
		this.self = groupManager.getNodeIdentifier();
		// The node identifier is appended to the logger name so that several replicas in one JVM
		// log under separate names.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.optimizationIteration = optimizationIteration;
		this.startConsensusInstance = startConsensusInstance;
		this.sender = sender;
		this.optimizer = optimizer;
		this.configuration = configuration;
		this.outOfContextMessages = new OutOfContextMessages();
		// Every manager starts in an OffsetPhase, which receives the messages already buffered for
		// the starting iteration.
		this.phase = new OffsetPhase(groupManager, this, optimizer, configuration, optimizationIteration, sender,
				outOfContextMessages.getMessagesFor(optimizationIteration), startConsensusInstance);

		logger.info("Created {} on {}.", getClass().getSimpleName(), self);
	}

	@Override
	public void onIteration(int consensusInstance) {
		// The guard avoids building the view index string when info logging is off.
		if (logger.isInfoEnabled()) {
			logger.info("{}.onIteration({}) [{}]", phase.getClass().getSimpleName(), consensusInstance,
					groupManager.getCurrentView().getIndex().toString());
		}
		phase.onIteration(consensusInstance);
	}

	@Override
	public int getLastIteration() {
		return phase.getLastIteration();
	}

	@Override
	public int getStartConsensusInstance() {
		return startConsensusInstance;
	}

	@Override
	public int getMaximumDuration() {
		// Our default implementation handles individual phases, which must account for end of iteration individually
		return -1;
	};

	@Override
	public OptimizationPhase getPhase() {
		return phase;
	}

	@Override
	public void updateSenderConnections() {
		sender.updateConnections();
	}

	/*
	 * MESSAGE HANDLING
	 */

	@Override
	public void handleMessage(int consensusInstance, OptimizationMessage message) {
		if (logger.isDebugEnabled()) {
			logger.debug("{}#{} handles optimization message in consensus {}: {}", getClass().getSimpleName(),
					self.getIdentifier(), consensusInstance, message);
		}
		// A null message is logged and dropped, never passed to the phase.
		if (message == null) {
			logger.warn("{}#{} received optimization message in consensus {} that is null!", getClass().getSimpleName(),
					self.getIdentifier(), consensusInstance);
			return;
		}

		// Messages from another iteration are buffered rather than handled, so a phase created
		// later for that iteration can pick them up through getMessagesFor.
		if (message.getOptimizationIteration() != optimizationIteration) {
			logger.warn("{}#{} received out of iteration message in consensus {} and optimization iteration {}: {}",
					getClass().getSimpleName(), self.getIdentifier(), consensusInstance, optimizationIteration,
					message);
			outOfContextMessages.addOutOfContextMessage(message);
			return;
		}
		phase.handleMessage(consensusInstance, message);
	}

	@Override
	public void onBatchExecuted(int consensusInstance, byte[][] commands, MessageContext[] consensusContexts,
			byte[][] replies) {
		phase.onBatchExecuted(consensusInstance, commands, consensusContexts, replies);
	}

	@Override
	public void onBatchProposed(int consensusInstance, byte[] proposal, byte[] proposalDigest,
			TOMMessage[] clientRequests) {
		phase.onBatchProposed(consensusInstance, proposal, proposalDigest, clientRequests);
	}

	@Override
	public void onBatchDelivered(int consensusInstance, byte[][] commands, MessageContext[] contexts) {
		phase.onBatchDelivered(consensusInstance, commands, contexts);
	}

	@Override
	public void onBatchDecided(int consensusInstance, FlexibleDecision decision) {
		phase.onBatchDecided(consensusInstance, decision);
	}

	@Override
	public ConsensusMessage onSendPropose(ConsensusMessage propose) {
		return phase.onSendPropose(propose);
	}

	@Override
	public ConsensusMessage onSendWrite(ConsensusMessage write) {
		return phase.onSendWrite(write);
	}

	@Override
	public ConsensusMessage onSendAccept(ConsensusMessage accept) {
		return phase.onSendAccept(accept);
	}

	@Override
	public ConsensusMessage onSendAccept(NodeIdentifier target, ConsensusMessage accept) {
		return phase.onSendAccept(target, accept);
	}

	@Override
	public SendData onSendServiceReply(SendData sendData) {
		return phase.onSendServiceReply(sendData);
	}

	@Override
	public abstract void nextPhase(int consensusInstance);

	@Override
	public void reset(int consensusInstance) {
		// The iteration is incremented before the new OffsetPhase is built, so the phase gets the
		// new iteration number and the messages buffered for it; the previous phase is dropped.
		startConsensusInstance = consensusInstance;
		optimizationIteration++;

		phase = new OffsetPhase(groupManager, this, optimizer, configuration, optimizationIteration, sender,
				outOfContextMessages.getMessagesFor(optimizationIteration), consensusInstance);
	}

	@Override
	public void handleInternalMessages(int consensusInstance, List<TOMMessage> messages) {
		// Default implementation: do nothing
	}

	@Override
	public void handleOptimizationMessages(int consensusInstance, List<OptimizationMessage> messages) {
		// Handle all optimization messages in current consensus with current optimization iteration
		for (OptimizationMessage message : messages) {
			// Unlike handleMessage, messages failing either check are logged and discarded here,
			// not buffered for a later iteration.
			if (message.getOptimizationIteration() == optimizationIteration
					&& consensusInstance >= phase.getStartConsensusInstance()) {
				logger.debug("Sending optimization message {} to phase in consensus instance {}.", message,
						consensusInstance);
				phase.handleMessage(consensusInstance, message);
			} else {
				logger.warn("Discarding optimization message {} of optimization iteration {} and consensus instance {}"
						+ ", as optimization iteration {} and consensus instance {} is currently active.", message,
						message.getOptimizationIteration(), consensusInstance, optimizationIteration, getLastIteration());
			}
		}
	}

	@Override
	public int hashCode() {
		// The hash depends only on the node identity, so it does not change when the phase or
		// iteration changes.
		return self.hashCode();
	}
}
