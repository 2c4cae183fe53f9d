/*
 * Replaces the write phase with an immediate accept. On a write it stores its own write and
 * accept, marks the write quorum reached for that hash, sends one signed accept, and records send
 * times. Each incoming accept is stored as both that sender's write and accept and added to the
 * proof. Both paths end in checkForAcceptQuorum.
 */
package jallavex.consensus.roles;

import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.consensus.ConsensusEpoch;
import jallavex.consensus.Decision;
import jallavex.consensus.execution.ConsensusExecutionManager;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.synchronization.GroupSynchronizationTrigger;
import jallavex.tom.util.ByteUtils;

public class OptimisticAcceptor extends FlexibleAcceptor {

	public OptimisticAcceptor(final ReplicaGroupManager groupManager, ConsensusExecutionManager executionManager,
			FlexibleServerCommunicationSystem communication, GroupSynchronizationTrigger groupSynchronizationTrigger) {
		super(groupManager, executionManager, communication, groupSynchronizationTrigger);
	}

	@Override
	public void onWrite(ConsensusEpoch epoch, byte[] valueHash) {
		// Goes straight to sending an accept; this class sends no separate write message.
		sendOptimisticAccept(epoch, valueHash);
	}

	protected void sendOptimisticAccept(ConsensusEpoch epoch, byte[] valueHash) {

		// Store our own write.
		epoch.setWrite(self.getIdentifier(), valueHash);
		// Store our own accept.
		epoch.setAccept(self.getIdentifier(), valueHash);
		// Mark the write quorum as reached for this value.
		epoch.getConsensus().setQuorumWrites(valueHash);

		// Receivers are taken from the message itself through the group manager.
		ConsensusMessage acceptMessage = createSignedAccept(epoch, valueHash);
		communication.send(groupManager.getReceiverList(acceptMessage), acceptMessage);
		// Both flags are set because the single accept message stands in for the write as well.
		epoch.writeSent();
		epoch.acceptSent();

		logWriteAcceptStats(epoch.getConsensus().getDecision());
		
		logger.debug("Acceptor#{} sent its accept for value {} in consensus#{}-{}.",
				self,
				ByteUtils.encodeBase64(valueHash),
				epoch.getConsensus().getId(),
				epoch.getTimestamp());
		
		// Check the accept quorum right away, since our own accept was already stored.
		checkForAcceptQuorum(epoch, valueHash);
	}

	/**
	 * Writes one nanoTime reading to both send-time fields; nothing is recorded when there is no
	 * first proposed message.
	 */
	protected void logWriteAcceptStats(Decision decision) {

		/*** STATS ***/
        long writeAcceptSentTime = System.nanoTime();
        
		if (decision.getFirstMessageProposed() != null) {
			decision.getFirstMessageProposed().writeSentTime = writeAcceptSentTime;
			decision.getFirstMessageProposed().acceptSentTime = writeAcceptSentTime;
		}
	}
	
	@Override
	public void handleAcceptMessage(ConsensusMessage accept, ConsensusEpoch epoch) {

		logger.debug("Acceptor#{} received an accept message from {} for value {} in consensus#{}-{}.",
				self,
				accept.getSender(),
				ByteUtils.encodeBase64(accept.getValue()),
				epoch.getConsensus().getId(),
				epoch.getTimestamp());

		// This value should be the current's value.
		epoch.setWrite(accept.getSender(), accept.getValue());
		// An accept also counts as its sender's write, matching how sendOptimisticAccept stores
		// both for this node.
		epoch.setAccept(accept.getSender(), accept.getValue());
		// Added to the proof before the quorum check, so a quorum found by that check already has
		// this accept in its proof.
		epoch.addToProof(accept);

		checkForAcceptQuorum(epoch, accept.getValue());
	}
}
