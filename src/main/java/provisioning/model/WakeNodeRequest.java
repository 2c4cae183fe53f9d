package provisioning.model;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import de.evrevo.util.arguments.ObjectArguments;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class WakeNodeRequest extends ProvisioningRequest
{

    private static final long serialVersionUID = 1722707969398057788L;

    private final LocationOptimizationPlan optimizationPlan;

    /**
     * Create a {@link WakeNodeRequest}.
     * 
     * @param type
     *            The message-type.
     * @param version
     *            The API version used in this request.
     * @param client
     *            The ID of the client sending the request.
     * @param backend
     *            The ID of the backend the request is aimed for. If location
     *            the client is at location 1 and wants to compute the ID of the
     *            backend is location 2.
     * @param optimizationIteration
     *            The iteration the client is currently in.
     * @param correlationIdentifier 
     * 			  The unique correlation identifier value of this request.
     * @param optimizationPlan
     *            The optimization plan for the node to wake.
     * 
     */
    public WakeNodeRequest(MessageType type, ApiVersion version, NodeIdentifier client,
            LocationIdentifier backend, int optimizationIteration, long correlationIdentifier,
            LocationOptimizationPlan optimizationPlan)
    {
        super(type, version, client, backend, optimizationIteration, correlationIdentifier);
        
        this.optimizationPlan = ObjectArguments.objectNotNull(optimizationPlan);
    }


    /**
     * Create a {@link WakeNodeRequest} using the {@link MessageType#WakeNodeRequest}
     * and {@link ApiVersion#CURRENT}.
     * 
     * @param client
     *            The ID of the client sending the request.
     * @param backend
     *            The ID of the backend the request is aimed for. If location
     *            the client is at location 1 and wants to compute the ID of the
     *            backend is location 2.
     * @param optimizationIteration
     *            The iteration the client is currently in.
     * @param correlationIdentifier 
     * 			  The unique correlation identifier value of this request.
     * @param optimizationPlan
     *            The optimization plan for the node to wake.
     * 
     */
    public WakeNodeRequest(NodeIdentifier client, LocationIdentifier backend,
            int optimizationIteration, long correlationIdentifier, LocationOptimizationPlan optimizationPlan)
    {
        this(MessageType.WakeNodeRequest, ApiVersion.CURRENT, client, backend, optimizationIteration, correlationIdentifier, optimizationPlan);
    }


    /**
     * Get the optimization plan of the node to wake.
     *
     * @return The optimization plan for the node that needs to be waken up.
     */
    public LocationOptimizationPlan getOptimizationPlan()
    {
        return this.optimizationPlan;
    }


    /**
     * Create a {@link WakeNodeRequest} object from the given {@link ObjectInputStream}.
     * 
     * @param ois
     *            The stream to read from.
     * @return The read {@link WakeNodeRequest} object.
     * @throws IOException
     *             If reading fails.
     * @throws ClassNotFoundException
     *             If a cast failed.
     */
    public static WakeNodeRequest fromStream(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        return new WakeNodeRequest(MessageType.WakeNodeRequest, ApiVersion.fromVersion(ois.readInt()),
                NodeIdentifier.node(ois.readInt()), (LocationIdentifier) ois.readObject(),
                ois.readInt(), ois.readLong(), (LocationOptimizationPlan) ois.readObject());
    }

    
    @Override
    public void writeAdditionalFields(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(optimizationPlan);
    }
}
