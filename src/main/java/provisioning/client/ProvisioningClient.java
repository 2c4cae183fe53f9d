/*
 * Contract for a client bound to one backend. connect and disconnect manage the link, and
 * isConnected reports it. wakeNode and attachNode submit work tagged with an optimization process
 * number and return futures. deploy and undeploy return futures for their results, and close
 * releases the client.
 */
package provisioning.client;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.ProvisioningResult;

import java.util.concurrent.Future;

import provisioning.model.BackendConnectionException;
import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeState;
import provisioning.tasks.WakeNodeFuture;

/**
 * Provisioning clients connect to and disconnect from provisioning backends.
 */
public interface ProvisioningClient {

    /** Identifier of this client. */
    NodeIdentifier getIdentifier();

    /** Identifier of the connected backend. */
    LocationIdentifier getBackend();

    void connect(BackendConnector connector) throws BackendConnectionException;

    void disconnect() throws BackendConnectionException;

    boolean isConnected();

    WakeNodeFuture wakeNode(int optimizationProcessId, LocationOptimizationPlan optimizationPlan);

    AttachNodeFuture attachNode(int optimizationProcessId, AttachNodeState state);

    Future<LocatedNodeIdentifier> deploy(int optimizationProcessId, NodeIdentifier key);

    Future<ProvisioningResult> undeploy(int optimizationProcessId, NodeIdentifier key);

    void close();
}
