/*
 * Concrete provisioning optimizer that adds nothing to its parent. Building one starts the Netty
 * backend thread on this node's connector and creates an empty activation map.
 */
package jallavex.optimization.action.provisioning;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.OptimizationActionAttacher;

public class DefaultProvisioningOptimizer extends AbstractProvisioningOptimizer
{
    public DefaultProvisioningOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager,
        GroupReconfigurator groupReconfigurator, OptimizationActionAttacher attacher)
    {
        super(self, groupManager, groupReconfigurator, attacher);
    }
}
