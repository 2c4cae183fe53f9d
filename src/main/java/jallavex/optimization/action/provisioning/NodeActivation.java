/*
 * Wraps one session between this node and the provisioning backend at a target location, tied to
 * one optimization iteration. The Netty client is built in the constructor, but it is connected
 * only by connect. wakeNode and attachNode then send requests tagged with the iteration and return
 * futures. disconnect and close end the session, and client-library failures come back as
 * IOException. Identity rests on the NodeActivationIdentifier alone.
 */
package jallavex.optimization.action.provisioning;

import jallavex.identity.NodeIdentifier;
import jallavex.location.Location;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.client.DefaultNettyBackendConnector;
import provisioning.client.ProvisioningClient;
import provisioning.client.netty.NettyProvisioningClient;
import provisioning.model.BackendConnectionException;
import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeState;
import provisioning.tasks.WakeNodeFuture;

public class NodeActivation implements Closeable
{
    protected final Logger logger;
    protected final NodeActivationIdentifier identifier;
    protected final Location backend;
    protected final ProvisioningClient provisioningClient;
    protected final LocationOptimizationPlan optimizationPlan;
    
    public NodeActivation(NodeActivationIdentifier identifier, Location backend,
        LocationOptimizationPlan optimizationPlan)
    {
        this.identifier = identifier;
        // Appending the node identifier to the logger name gives each local node its own logger.
        logger = LoggerFactory.getLogger(getClass().getCanonicalName() +
            identifier.getSelf().getIdentifier());
        this.backend = backend;
        // The client is created without a connection; the optimizer calls connect before it sends
        // either request.
        this.provisioningClient = new NettyProvisioningClient(identifier.getSelf(),
            backend.getIdentifier());
        this.optimizationPlan = optimizationPlan;
    }
    
    public NodeActivationIdentifier getIdentifier()
    {
        return identifier;
    }
    
    public NodeIdentifier getSelf()
    {
        return identifier.getSelf();
    }
    
    public Location getBackend()
    {
        return backend;
    }
    
    public int getOptimizationIteration()
    {
        return identifier.getOptimizationIteration();
    }
    
    public ProvisioningClient getProvisioningClient()
    {
        return provisioningClient;
    }
    
    public LocationOptimizationPlan getOptimizationPlan()
    {
        return optimizationPlan;
    }
    
    public void connect() throws IOException
    {
        try
        {
            // The connector passed here carries the backend location's connection settings.
            provisioningClient.connect(new DefaultNettyBackendConnector(identifier.getSelf(),
                backend.getIdentifier(), backend.getConnector()));
        }
        catch(BackendConnectionException cause)
        {
            logger.error("{} could not connect to backend {}!", identifier.getSelf().getName(),
                backend.getIdentifier(), cause);
            // Wrapping the failure in IOException lets callers handle it like other I/O errors,
            // with the client exception kept as the cause.
            throw new IOException(String.format("Could not connect to backend %s with client %s.",
                backend.toString(), provisioningClient.toString()), cause);
        }
    }
    
    public void disconnect() throws IOException
    {
        try
        {
            provisioningClient.disconnect();
        }
        catch(BackendConnectionException cause)
        {
            logger.error("{} could not disconnect from backend {}!", identifier.getSelf().getName(),
                backend.getIdentifier(), cause);
            throw new IOException(String.format("Could not disconnect from backend %s with client %s.",
                backend.toString(), provisioningClient.toString()), cause);
        }
    }
    
    public WakeNodeFuture wakeNode()
    {
        // The wake request carries the location plan from the action that opened this activation.
        return provisioningClient.wakeNode(getOptimizationIteration(), optimizationPlan);
    }
    
    public AttachNodeFuture attachNode(AttachNodeState state)
    {
        // Unlike wakeNode, the state comes from the caller; only the iteration is taken from the
        // identifier.
        return provisioningClient.attachNode(getOptimizationIteration(), state);
    }
    
    @Override
    public int hashCode()
    {
        // Hashing and equality use only the identifier, which is the same key the optimizer's map
        // uses.
        return identifier.hashCode();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o == this)
            return true;
        if(!(o instanceof NodeActivation))
            return false;
        NodeActivation other = (NodeActivation)o;
        return identifier.equals(other.identifier);
    }

    @Override
    public void close() throws IOException
    {
        // close disconnects only when the client reports itself connected, so calling it before
        // connect or after disconnect does nothing.
        if((provisioningClient != null) && provisioningClient.isConnected())
            try
            {
                provisioningClient.disconnect();
            }
            catch(BackendConnectionException cause)
            {
                throw new IOException(String.format("Could not discconect from backend %s with client %s.",
                    backend.toString(), provisioningClient.toString()), cause);
            }
    }
}
