/*
 * Adds to HandlerThread a connection flag supplied by the caller; ReceiverThread and SenderThread
 * run their loops only while this shared flag stays true.
 */
package jallavex.communication.server.task;

import jallavex.identity.LocatedNodeIdentifier;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectedHandlerThread extends HandlerThread {

	protected final AtomicBoolean isConnected;

	public ConnectedHandlerThread(final String name,
			final LocatedNodeIdentifier self, final LocatedNodeIdentifier remote,
			final AtomicBoolean isConnected) {
		super(name, self, remote);
		this.isConnected = isConnected;
	}

}
