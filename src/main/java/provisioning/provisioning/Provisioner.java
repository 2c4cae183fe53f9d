/*
 * Operations a node exposes for being woken and attached by group members during an optimization
 * iteration, plus deploying and undeploying nodes.
 */
package provisioning.provisioning;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeState;
import provisioning.tasks.ProvisioningException;
import provisioning.tasks.WakeNodeFuture;

public interface Provisioner {

    /**
     * The returned future completes once enough members propose the same plan for the iteration.
     */
    WakeNodeFuture wakeNode(final NodeIdentifier client, final int optimizationIteration, final LocationOptimizationPlan result);

    /**
     * Expects a successful wakeNode round for the same iteration beforehand.
     */
    AttachNodeFuture attachNode(final NodeIdentifier client, final int optimizationIteration, final AttachNodeState state);

    LocatedNodeIdentifier deploy(final NodeIdentifier node) throws ProvisioningException;

    void undeploy(final NodeIdentifier node) throws ProvisioningException;
}
