/*
 * Carries out provisioning actions for this node by talking to the provisioning backend at the
 * target node's location. The constructor also starts a Netty backend for this node's own location
 * on a separate thread. A wake action opens a NodeActivation keyed by the target's location and
 * the optimization interval, and keeps it in a map shared by both execute methods. A later attach
 * action with the same key reuses that activation, then disconnects it and drops it from the map.
 * So the wake must come before its attach.
 */
package jallavex.optimization.action.provisioning;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.Location;
import jallavex.optimization.GroupReconfigurator;
import jallavex.optimization.OptimizationActionAttacher;
import jallavex.optimization.action.AbstractOptimizer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import provisioning.backend.ProvisioningBackend;
import provisioning.backend.netty.NettyProvisioningBackend;
import provisioning.provisioning.DefaultProvisioner;
import provisioning.tasks.AttachNodeResult;
import provisioning.tasks.DefaultAttachNodeState;
import provisioning.tasks.WakeNodeResult;

public abstract class AbstractProvisioningOptimizer extends AbstractOptimizer implements ProvisioningOptimizer
{
    protected final ProvisioningBackend backend;
    protected final Map<NodeActivationIdentifier, NodeActivation> nodeActivations;
    
    public AbstractProvisioningOptimizer(NodeIdentifier self, ReplicaGroupManager groupManager,
        GroupReconfigurator groupReconfigurator, OptimizationActionAttacher attacher)
    {
        super(self, groupManager);
        // Self must be in the current view; its location picks the located-hosts entry whose
        // connector address and port the backend listens on.
        LocatedNodeIdentifier locatedSelf = groupManager.getCurrentView().getNode(self);
        Location location = groupManager.getConfiguration().getLocatedHostsConfiguration()
            .getLocation(locatedSelf.getLocation());
        backend = new NettyProvisioningBackend(locatedSelf.getLocation(),
            location.getConnector().getAddress(), location.getConnector().getPort(),
            new DefaultProvisioner(attacher, groupManager, groupReconfigurator));
        // The backend runs on its own thread, so the constructor returns while the backend serves
        // requests.
        new Thread(backend).start();
        logger.info("Started Netty backend on {}.", location.getConnector().toString());
        nodeActivations = new HashMap<NodeActivationIdentifier, NodeActivation>();
    }
    
    @Override
    public ProvisioningBackend getBackend()
    {
        return backend;
    }
    
    /**
     * The key uses the target node's location, not the node itself, so two nodes at one location
     * in the same iteration map to the same activation.
     */
    NodeActivationIdentifier getActivationIdentifier(NodeIdentifier backendNode,
        int optimizationIteration)
    {
        return new NodeActivationIdentifier(self,
            groupManager.getCurrentView().getNode(backendNode).getLocation(), optimizationIteration);
    }
    
    @Override
    public ProvisioningOptimizationResult execute(WakeNodeAction action)
    {
        NodeActivationIdentifier identifier = getActivationIdentifier(action.getNodeToWakeUp(),
            action.getOptimizationInterval());
        logger.info("Executing action {} during node activation {}.", action, identifier);
        // A second wake for the same location and iteration gets an empty result, and no second
        // connection is opened.
        if(nodeActivations.containsKey(identifier))
        {
            logger.warn("There is already a node activation {} ongoing. Ignoring action {}.",
                nodeActivations.get(identifier), action);
            return new ProvisioningOptimizationResult(action, action.getActionIndex(),
                new WakeNodeResult());
        }
        NodeActivation nodeActivation = new NodeActivation(identifier, groupManager.getConfiguration()
            .getLocatedHostsConfiguration().getLocation(identifier.getBackend()), action.optimizationPlan);
        // The activation is registered here so that the attach action for the same key can find it
        // later.
        nodeActivations.put(identifier, nodeActivation);
        try
        {
            nodeActivation.connect();
        }
        catch(IOException cause)
        {
            logger.warn("Connecting to backend while execution {} during {} failed.", action,
                nodeActivations.get(identifier), cause);
            // Removing the entry after a failed connect lets a later wake with the same key try
            // again.
            nodeActivations.remove(identifier);
            return new ProvisioningOptimizationResult(action, action.getActionIndex(),
                new WakeNodeResult());
        }
        try
        {
            // get() blocks until the backend finishes the wake; the activation stays connected and
            // in the map for the attach that follows.
            return new ProvisioningOptimizationResult(action, action.getActionIndex(),
                nodeActivation.wakeNode().get());
        }
        catch(InterruptedException | ExecutionException cause)
        {
            logger.error("Executing {} in node activation {} failed!", action, nodeActivation, cause);
            return new ProvisioningOptimizationResult(action, action.getActionIndex(),
                new WakeNodeResult());
        }
    }
    
    @Override
    public ProvisioningOptimizationResult execute(AttachNodeAction action)
    {
        NodeActivationIdentifier identifier = getActivationIdentifier(action.getNodeToAttach(),
            action.getOptimizationInterval());
        logger.info("Executing action {} during node activation {}.", action, identifier);
        // Attach works only inside an activation that an earlier wake with the same location and
        // interval opened.
        if(!nodeActivations.containsKey(identifier))
        {
            logger.warn("There is no node activation {} ongoing. Ignoring action {}.", identifier,
                action);
            return new ProvisioningOptimizationResult(action, action.getActionIndex(),
                new AttachNodeResult());
        }
        NodeActivation nodeActivation = nodeActivations.get(identifier);
        ProvisioningOptimizationResult result = null;
        try
        {
            // The state carries the current view, the iteration and the index of the next action,
            // for example 3 when this attach has index 2; get() blocks until the backend replies.
            result = new ProvisioningOptimizationResult(action, action.getActionIndex(),
                nodeActivation.attachNode(new DefaultAttachNodeState(self, groupManager.getCurrentView(),
                identifier.getOptimizationIteration(), action.getActionIndex() + 1)).get());
        }
        catch(InterruptedException | ExecutionException cause)
        {
            logger.error("Executing {} in node activation {} failed!", action, nodeActivation, cause);
            result = new ProvisioningOptimizationResult(action, action.getActionIndex(),
                    new AttachNodeResult());
        }
        // Disconnect runs whether the attach succeeded or failed. The entry is removed only when
        // disconnect succeeds, and the result is returned in both cases.
        try
        {
            nodeActivation.disconnect();
            nodeActivations.remove(identifier);
            return result;
        }
        catch(IOException cause)
        {
            logger.warn("Disconnecting from backend {} after finishing execution {} during {} failed.",
                identifier, action, cause);
            return result;
        }
    }
}
