/*
 * Starts a consensus round by building a propose message for the given id and value and sending it
 * to the acceptors of the current view.
 */
package jallavex.consensus.roles;

import jallavex.communication.ServerCommunicationSystem;
import jallavex.consensus.messages.MessageFactory;
import jallavex.reconfiguration.ServerViewController;

public class DefaultProposer implements Proposer {

	private MessageFactory factory;
	private ServerCommunicationSystem communication;
	private ServerViewController controller;

	public DefaultProposer(ServerCommunicationSystem communication, MessageFactory factory, ServerViewController controller) {
		this.communication = communication;
		this.factory = factory;
		this.controller = controller;
	}
	
	@Override
	public void startConsensus(int cid, byte[] value) {
		// The acceptor list is fetched from the controller on every call, and 0 is always passed
		// as the factory's second argument.
		communication.send(this.controller.getCurrentViewAcceptors(),
				factory.createPropose(cid, 0, value));
	}
}
