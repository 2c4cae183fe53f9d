package jallavex.consensus;

import jallavex.consensus.messages.ConsensusMessage;
import jallavex.identity.NodeIdentifier;

public interface ConsensusMessagingListener {

	/**
	 * Invoked when new coordination is prepared.
	 * @param message The PROPOSE message before sending.
	 * @return Either the given PROPOSE message or an alternative to send.
	 */
	ConsensusMessage onSendPropose(ConsensusMessage message);

	/**
	 * Invoked when a WRITE message is about to be sent.
	 * @param message The WRITE message to be sent.
	 * @return Either the given WRITE message or an alternative to send.
	 */
	ConsensusMessage onSendWrite(ConsensusMessage message);

	/**
	 * Invoked when an ACCEPT message is about to be sent.
	 * @param message The ACCEPT message to be sent.
	 * @return Either the given ACCEPT message or an alternative to send.
	 */
	ConsensusMessage onSendAccept(ConsensusMessage message);

	/**
	 * Invoked when an ACCEPT message is about to be sent.
	 * @param proposer The acceptor to send this ACCEPT consensus message to.
	 * @param message The ACCEPT message to be sent.
	 * @return Either the given ACCEPT message or an alternative to send.
	 */
	ConsensusMessage onSendAccept(NodeIdentifier proposer, ConsensusMessage message);

}
