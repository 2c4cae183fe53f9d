package jallavex.consensus.roles;

import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.management.ReplicaGroupManager;

/**
 * This class represents the proposer role on the consensus protocol
 *
 */
public class FlexibleProposer implements Proposer {

	protected final MessageFactory factory;
	protected final FlexibleServerCommunicationSystem communication;
	protected final ReplicaGroupManager groupManager;
	
	public FlexibleProposer(FlexibleServerCommunicationSystem communication, ReplicaGroupManager groupManager) {
		this.communication = communication;
		// The message factory is bound to this node's own identity.
		this.factory = new MessageFactory(groupManager.getSelf());
		this.groupManager = groupManager;
	}

	/**
	 * Sends a PROPOSE message to all acceptors
	 * 
	 * @param cid Consensus ID of the operations batch
	 * @param value Value to be proposed
	 */
	@Override
	public void startConsensus(int cid, byte[] value) {

		// The second argument is always 0. Receivers come from the group manager for this specific
		// message rather than from a fixed acceptor list.
		ConsensusMessage propose = factory.createPropose(cid, 0, value);
		communication.send(groupManager.getReceiverList(propose), propose);
	}
}
