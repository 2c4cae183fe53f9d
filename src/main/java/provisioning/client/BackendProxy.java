package provisioning.client;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;

/**
 * Proxy message call to the backends. If possible this is just a thin wrapper
 * around client interface of the backend to guarantee correct serialization.
 */
public interface BackendProxy {

    /**
     * Return the identifier of the connected backend.
     *
     * @return Identifier of this backend.
     */
    LocationIdentifier getIdentifier();

    /**
     * All calls return nothing to the caller.
     */
    void deploy(NodeIdentifier srcNode);

    void undeploy(NodeIdentifier srcNode);

    void wakeNode(int optimizationId, LocationOptimizationPlan optimizationPlan);

    /**
     * Argument order differs from wakeNode: the view comes first, then the optimization id.
     */
    void attachNode(ReconfigurableStandbyGroupView view, int optimizationId);

    void disconnect();
}
