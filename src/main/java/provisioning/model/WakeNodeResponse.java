package provisioning.model;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import provisioning.tasks.WakeNodeResult;

public class WakeNodeResponse extends ProvisioningResponse
{

    private static final long serialVersionUID = 7051723788521064321L;

    protected final WakeNodeResult result;

    /**
     * Create a {@link WakeNodeResponse}.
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
     *            The optimization iteration for consistency purposes.
     * @param correlationIdentifier 
     * 			  The unique correlation identifier value of the request that caused this response.
     * @param result
     *            The result of the wake operation.
     * 
     */
    public WakeNodeResponse(MessageType type, ApiVersion version, NodeIdentifier client,
            LocationIdentifier backend, int optimizationIteration, long correlationIdentifier,
            WakeNodeResult result)
    {
        super(type, version, client, backend, optimizationIteration, correlationIdentifier);
        
        this.result = ObjectArguments.objectNotNull(result);
    }


    /**
     * Create a {@link WakeNodeResponse} using the {@link MessageType#WakeNodeResponse} and
     * {@link ApiVersion#CURRENT}.
     * 
     * @param client
     *            The ID of the client sending the request.
     * @param backend
     *            The ID of the backend the request is aimed for. If location
     *            the client is at location 1 and wants to compute the ID of the
     *            backend is location 2.
     * @param optimizationIteration
     *            The optimization iteration for consistency purposes.
     * @param correlationIdentifier 
     * 			  The unique correlation identifier value of the request that caused this response.
     * @param result
     *            The result of the wake operation.
     * 
     */
    public WakeNodeResponse(NodeIdentifier client, LocationIdentifier backend,
    		int optimizationIteration, long correlationIdentifier, WakeNodeResult result)
    {
        this(MessageType.WakeNodeResponse, ApiVersion.CURRENT, client, backend, optimizationIteration, correlationIdentifier, result);
    }

    /**
     * Create a {@link WakeNodeResponse} using a {@link WakeNodeRequest}.
     *
     * @param request The request that caused this response
     * @param result The result of the wake operation
     */
    public WakeNodeResponse(WakeNodeRequest request, WakeNodeResult result)
    {
        this(MessageType.WakeNodeResponse, request.getVersion(), request.getClient(),
                request.getBackend(), request.getOptimizationIteration(), request.getCorrelationIdentifier(), result);
    }


    /**
     * Create a {@link WakeNodeResponse} object from the given {@link ObjectInputStream}.
     * 
     * @param ois
     *            The stream to read from.
     * @return The read {@link WakeNodeResponse} object.
     * @throws IOException
     *             If reading fails.
     * @throws ClassNotFoundException
     *             If a cast failed.
     */
    public static WakeNodeResponse fromStream(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        return new WakeNodeResponse(MessageType.WakeNodeResponse, ApiVersion.fromVersion(ois.readInt()),
                NodeIdentifier.node(ois.readInt()), (LocationIdentifier) ois.readObject(),
                ois.readInt(), ois.readLong(), (WakeNodeResult) ois.readObject());
    }


    @Override
    public void writeAdditionalFields(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(result);
    }


    /**
     * Get the result of the request to wake up the node.
     *
     * @return The result of the request to wake up the logical node.
     */
    public WakeNodeResult getResult()
    {
        return this.result;
    }
}
