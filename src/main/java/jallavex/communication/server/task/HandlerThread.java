/*
 * Base thread for one link between this node and a remote node. It keeps both identifiers, takes
 * the thread name as given and names the logger after the runtime class plus both ids; self 3 and
 * remote 5 give "jallavex.communication.server.task.ReceiverThread3::5".
 */
package jallavex.communication.server.task;

import jallavex.identity.LocatedNodeIdentifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerThread extends Thread {
	protected final Logger logger;
	protected final String name;
	protected final LocatedNodeIdentifier self;
	protected final LocatedNodeIdentifier remote;
	
	public HandlerThread(final String name, final LocatedNodeIdentifier self,
			final LocatedNodeIdentifier remote) {
		super(name);
		this.name = name;
		this.self = self;
		this.remote = remote;
		this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName()
				+ self.getIdentifier() + "::" + remote.getIdentifier());
	}
}
