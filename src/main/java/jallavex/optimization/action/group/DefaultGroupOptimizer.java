/*
 * Concrete group optimizer that adds nothing to AbstractGroupOptimizer, so all action handling and
 * transition bookkeeping come from that class unchanged.
 */
package jallavex.optimization.action.group;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.GroupReconfigurator;

public class DefaultGroupOptimizer extends AbstractGroupOptimizer {

    public DefaultGroupOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager, GroupReconfigurator groupReconfigurator) {
        super(self, groupManager, groupReconfigurator);
    }
}
