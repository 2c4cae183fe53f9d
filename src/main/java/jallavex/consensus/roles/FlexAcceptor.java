package jallavex.consensus.roles;

import jallavex.consensus.ConsensusEpoch;
import jallavex.consensus.ConsensusExecutionListener;
import jallavex.consensus.ConsensusMessagingListener;
import jallavex.consensus.Epoch;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.consensus.messages.ConsensusMessage;

import java.util.List;

/**
 * Acceptor driven by ConsensusEpoch with execution and messaging listeners. The handle methods
 * take incoming messages, and the on methods are hooks that subclasses can override.
 */
public interface FlexAcceptor extends Acceptor {

	void addExecutionListener(final ConsensusExecutionListener executionListener);

	void addMessagingListener(final ConsensusMessagingListener messagingListener);

	List<ConsensusExecutionListener> getExecutionListeners();

	List<ConsensusMessagingListener> getMessagingListeners();

	/**
	 * Handle the various consensus messages.
	 * 
	 * @param prop Message to handle on consensus.
	 */
	void handleMessage(ConsensusMessage prop);

	void handleProposeMessage(ConsensusMessage propose, ConsensusEpoch epoch);

	/**
	 * Write a value proposed by a leader.
	 * 
	 * @param epoch Current consensus epoch.
	 * @param valueHash Hash of proposed value.
	 */
	void write(ConsensusEpoch epoch, byte[] valueHash);

	void onPropose(ConsensusEpoch epoch, Proposal proposal);

	/**
	 * OptimisticAcceptor overrides this to send its accept at once, with no separate write round.
	 */
	void onWrite(ConsensusEpoch epoch, byte[] valueHash);

	void handleWriteMessage(ConsensusMessage write, ConsensusEpoch epoch);

	/**
	 * Accept a value which was associated with a quorum of writes.
	 * 
	 * @param epoch Current consensus epoch.
	 * @param value Hash of proposed value.
	 */
	void accept(ConsensusEpoch epoch, byte[] value);

	void onAccept(ConsensusEpoch epoch, byte[] valueHash);

	void handleAcceptMessage(ConsensusMessage accept, ConsensusEpoch epoch);

	void onDecide(FlexibleDecision decision);

	/**
	 * Decide on a value if a quorum of accepts were received.
	 * 
	 * @param epoch Current consensus epoch.
	 */
	@Override
	@Deprecated
	void decide(Epoch epoch);

	/**
	 * Replaces the deprecated decide(Epoch) above.
	 */
	void decide(ConsensusEpoch epoch);
}
