/*
 * Stands in for an optimization manager when optimization is off: every hook either does nothing,
 * returns a fixed value, or hands its argument back unchanged. Calls that receive consensus
 * messages or service replies return the same object, so outgoing traffic passes through
 * unaltered. Calls that would yield a phase or state return null, and the iteration queries return
 * -1. No state changes between calls, so the order in which methods are called does not matter.
 */
package jallavex.optimization;

import jallavex.communication.client.SendData;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.state.OptimizationState;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each method that logs does so only when debug logging is enabled, so normal operation costs one
 * level check per call.
 */
public class NotOptimizingManager implements OptimizationManager {

	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Appears only in some log lines, to tell which node wrote them; no method reads it for any
	 * other purpose.
	 */
	protected final NodeIdentifier self;

	public NotOptimizingManager(final NodeIdentifier self) {
		this.self = self;
	}

	@Override
	public int getStartConsensusInstance() {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.getStartConsensusInstance() [{}]", this.getClass().getSimpleName(), this.self);
		// -1 reports that no consensus instance has started an optimization run.
		return -1;
	}

	@Override
	public int getLastIteration() {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.getStartConsensusInstance() [{}]", this.getClass().getSimpleName(), this.self);
		return -1;
	}

	@Override
	public int getMaximumDuration() {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.getMaximumDuration() [{}]", this.getClass().getSimpleName(), this.self);
		// A maximum duration of 0 leaves nothing to wait for.
		return 0;
	}

	@Override
	public void nextPhase(final int consensusInstance) {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.nextPhase({})", this.getClass().getSimpleName(), consensusInstance);
	}

	@Override
	public void nextOptimizationConfirmationPhase(final int consensusInstance, final OptimizationPlan optimizationPlan,
			final int actionIndex) {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.nextOptimizationConfirmationPhase({}, {}, {})", this.getClass().getSimpleName(),
					consensusInstance, optimizationPlan, actionIndex);
	}

	@Override
	public void handleMessage(final int consensusInstance, final OptimizationMessage message) {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.getStartConsensusInstance() [{}]", this.getClass().getSimpleName(), this.self);
	}

	/**
	 * The four batch hooks ignore their arguments, so commands, contexts and replies are neither
	 * kept nor inspected.
	 */
	@Override
	public void onBatchExecuted(final int consensusInstance, final byte[][] commands, final MessageContext[] contexts,
			final byte[][] replies) {
		// Do nothing.
	}

	@Override
	public void onBatchProposed(final int consensusInstance, final byte[] value, final byte[] dig,
			final TOMMessage[] msgCtx) {
		// Do nothing.
	}

	@Override
	public void onBatchDelivered(final int consensusInstance, final byte[][] commands, final MessageContext[] contexts) {
		// Do nothing.
	}

	@Override
	public void onBatchDecided(final int executionId, final FlexibleDecision decision) {
		// Do nothing.
	}

	@Override
	public ConsensusMessage onSendPropose(final ConsensusMessage msg) {
		// Handing back the given message unchanged keeps the consensus flow identical to running
		// without an optimization layer; the other send hooks below do the same.
		return msg;
	}

	@Override
	public ConsensusMessage onSendWrite(final ConsensusMessage msg) {
		return msg;
	}

	@Override
	public ConsensusMessage onSendAccept(final ConsensusMessage msg) {
		return msg;
	}

	@Override
	public ConsensusMessage onSendAccept(NodeIdentifier target, final ConsensusMessage msg) {
		return msg;
	}

	@Override
	public SendData onSendServiceReply(final SendData data) {
		return data;
	}

	/**
	 * Holds no per-instance state, so a reset has nothing to clear beyond the optional log line.
	 */
	@Override
	public void reset(final int consensusInstance) {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.reset({}) [{}]", this.getClass().getSimpleName(), consensusInstance, this.self);
	}

	@Override
	public jallavex.optimization.phases.OptimizationPhase createActionConfirmationPhase(final int consensusInstance,
			final OptimizationPlan optimizationPlan, final int actionIndex, final int maximumDuration,
			final boolean automaticExecution) {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.nextOptimizationConfirmationPhase({}, {}, {}, {})", this.getClass().getSimpleName(),
					consensusInstance, optimizationPlan, actionIndex, automaticExecution);
		// No confirmation phase is built, so callers receive null and must not dereference it.
		return null;
	}

	@Override
	public void addOutOfContextMessage(final OptimizationMessage message) {
		if (this.log.isDebugEnabled())
			this.log.warn("{}.addOutOfContextMessage({})", this.getClass().getSimpleName(), message);
	}

	@Override
	public void close() throws IOException {
		// There are no connections or threads to release; only a log line is written.
		if (this.log.isDebugEnabled())
			this.log.info("{}.close()", this.getClass().getSimpleName());
	}

	@Override
	public void handleInternalMessages(final int consensusInstance, final List<TOMMessage> messages) {
		if (this.log.isDebugEnabled())
			this.log.info("{}.handleInternalMessages()", this.getClass().getSimpleName());
	}

	@Override
	public void handleOptimizationMessages(final int consensusInstance, final List<OptimizationMessage> messages) {
		if (this.log.isDebugEnabled())
			this.log.info("{}.handleOptimizationMessages()", this.getClass().getSimpleName());
	}

	@Override
	public void onIteration(int consensusInstance) {
		if (this.log.isDebugEnabled())
			this.log.info("{}.onIteration({})", this.getClass().getSimpleName(), consensusInstance);
	}

	@Override
	public void setStandby() {
		if (this.log.isDebugEnabled())
			this.log.info("{}.setStandby()", this.getClass().getSimpleName());
	}

	@Override
	public void attachOptimizationActionPhase(final int optimizationIteration, final int startInstance,
			final OptimizationPlan optimizationPlan, final int actionIndex) {
		if (this.log.isDebugEnabled())
			this.log.info("{}.attachOptimizationActionPhase({}, {}, {}, {})", this.getClass().getSimpleName(),
					optimizationIteration, startInstance, optimizationPlan, actionIndex);
	}

	@Override
	public jallavex.optimization.phases.OptimizationPhase getPhase() {
		if (this.log.isDebugEnabled())
			this.log.info("{}.getPhase()", this.getClass().getSimpleName());
		// Without an active phase this returns null, the same as createActionConfirmationPhase.
		return null;
	}

	@Override
	public void updateSenderConnections() {
		if (this.log.isDebugEnabled())
			this.log.info("{}.updateSenderConnections()", this.getClass().getSimpleName());
	}

	@Override
	public void installState(OptimizationState state) {
		if (this.log.isDebugEnabled())
			this.log.info("{}.installState({})", this.getClass().getSimpleName(), state);
	}

	@Override
	public OptimizationState getState() {
		if (this.log.isDebugEnabled())
			this.log.info("{}.getState()", this.getClass().getSimpleName());
		// Null state means there is nothing to transfer; installState likewise discards what it is
		// given.
		return null;
	}
}
