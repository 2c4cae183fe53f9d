/*
 * Combines the replica, optimization-message and service-message handler contracts into one
 * interface for a flexible replica, and redeclares their methods here. It adds access to the node
 * identifier and the configuration. Decisions arrive through receiveDecision with ids, epoch and
 * decision. Proposals arrive through receivePropose, and read-only requests arrive on their own
 * method. The deprecated methods cover batched certified decisions, join messages, the replica
 * context, the communication system and the integer id.
 */
package jallavex.service.replica;

import jallavex.communication.ServerCommunicationSystem;
import jallavex.configuration.Configuration;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationMessageHandler;
import jallavex.reconfiguration.VMMessage;
import jallavex.service.ServiceMessageHandler;
import jallavex.tom.MessageContext;
import jallavex.tom.ReplicaContext;
import jallavex.tom.ServiceReplica;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.CertifiedDecision;

public interface FlexibleServiceReplica
		extends ServiceReplica, OptimizationMessageHandler, ServiceMessageHandler {

	/**
	 * Retrieves the unique identifier of this process.
	 * 
	 * @return the unique identifier of this process
	 */
	public NodeIdentifier getIdentifier();

	public Configuration getConfiguration();

	@Override
	public void receiveReadonlyMessage(TOMMessage message, MessageContext msgCtx);

	@Override
	public void receiveDecision(int cid, int pid, int epoch, FlexibleDecision decision);

	@Override
	public void receivePropose(int cid, Proposal proposal);

	@Override
	@Deprecated
	public void receiveMessages(int[] consId, int[] regencies, int[] leaders, CertifiedDecision[] cDecs,
			TOMMessage[][] requests);

	@Override
	@Deprecated
	public void joinMsgReceived(VMMessage msg);

	@Override
	public void kill();

	@Override
	public void restart();

	@Override
	@Deprecated
	public ReplicaContext getReplicaContext();

	@Override
	@Deprecated
	public ServerCommunicationSystem getServerCommunicationSystem();

	@Override
	@Deprecated
	public int getId();

}
