/*
 * Declares the acceptor role of the consensus protocol: a message factory, setters that wire in
 * the execution manager and TOM layer, entry points for incoming consensus messages, and a decide
 * step for an epoch.
 */
package jallavex.consensus.roles;

import jallavex.consensus.Epoch;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.tom.core.ExecutionManager;
import jallavex.tom.core.TomLayer;

/**
 * This interface represents the acceptor role on the consensus protocol
 *
 */
public interface Acceptor {

	public MessageFactory getFactory();

	public void setExecutionManager(ExecutionManager executionManager);

	public void setTOMLayer(TomLayer tomLayer);

	public void deliver(ConsensusMessage msg);

	public void processMessage(ConsensusMessage msg);

    @SuppressWarnings("deprecation")
	public void decide(Epoch epoch);

}
