package jallavex.communication.server;

import jallavex.communication.SystemMessage;
import jallavex.group.management.ReplicaGroupManager;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The replica-to-replica layer under the name the deprecated ServerCommunicationSystem#getServersConn
 * hands out.
 */
public class ServersCommunicationLayer extends ServerCommunication {

	public ServersCommunicationLayer(ReplicaGroupManager groupManager, LinkedBlockingQueue<SystemMessage> incomingQueue) throws IOException {
		super(groupManager, incomingQueue);
	}
}
