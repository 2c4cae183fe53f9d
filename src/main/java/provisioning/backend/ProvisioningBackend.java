package provisioning.backend;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import provisioning.common.ProvisioningFuture;
import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeState;
import provisioning.tasks.WakeNodeFuture;

/**
 * A provisioning backend of one location, either the serving backend itself or a client-side stub
 * of a remote one. It is run on its own thread and closed when no longer needed.
 */
public interface ProvisioningBackend extends Runnable {

    /** Identifier of the location this backend serves. */
    LocationIdentifier getIdentifier();

    ProvisioningFuture<LocatedNodeIdentifier> deploy(NodeIdentifier node);

    ProvisioningFuture<Void> undeploy(NodeIdentifier node);

    /**
     * Wakes a node for the given plan on behalf of the client.
     */
    WakeNodeFuture wakeNode(NodeIdentifier client, int optimizationIteration, LocationOptimizationPlan optimizationPlan);

    /**
     * Attaches a woken node to the group on behalf of the client.
     */
    AttachNodeFuture attachNode(NodeIdentifier client, int optimizationIteration, AttachNodeState state);

    void close();
}
