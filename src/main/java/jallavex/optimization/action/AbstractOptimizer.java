/*
 * Shared base for optimizers that holds the local node identity, the group manager and a logger
 * named per node.
 */
package jallavex.optimization.action;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOptimizer implements AspectOptimizer {

	protected final Logger logger;

	protected final NodeIdentifier self;
	protected final ReplicaGroupManager groupManager;

	
	public AbstractOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager) {
		super();
		// The stored identity comes from the group manager, not from the self parameter; self only
		// feeds the logger name below.
		this.self = groupManager.getNodeIdentifier();
		this.groupManager = groupManager;

		// The identifier is appended directly to the canonical class name, with no separator
		// between them.
		this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + self.getIdentifier());
	}

}
