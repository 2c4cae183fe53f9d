package provisioning.model;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import provisioning.tasks.AttachNodeResult;

public class AttachNodeResponse extends ProvisioningResponse
{

    private static final long serialVersionUID = 7051723788521064321L;

    protected final AttachNodeResult result;

    /**
     * 
     * Create a {@link AttachNodeResponse}.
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
     *            The result of the attach operation
     * 
     */
    public AttachNodeResponse(MessageType type, ApiVersion version, NodeIdentifier client,
            LocationIdentifier backend, int optimizationIteration, long correlationIdentifier,
            AttachNodeResult result)
    {
        super(type, version, client, backend, optimizationIteration, correlationIdentifier);
        
        this.result = ObjectArguments.objectNotNull(result);
    }


    /**
     * 
     * Create a {@link AttachNodeResponse} using the {@link MessageType#AttachNodeResponse} and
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
     *            The result of the attach operation
     * 
     */
    public AttachNodeResponse(NodeIdentifier client, LocationIdentifier backend,
    		int optimizationIteration, long correlationIdentifier, AttachNodeResult result)
    {
        this(MessageType.AttachNodeResponse, ApiVersion.CURRENT, client, backend, optimizationIteration, correlationIdentifier, result);
    }

    /**
     * 
     * Create a {@link AttachNodeResponse} using a {@link AttachNodeRequest}.
     *
     * @param request The request that caused this response
     * @param result The result of the attach operation
     */
    public AttachNodeResponse(AttachNodeRequest request, AttachNodeResult result)
    {
        this(MessageType.AttachNodeResponse, request.getVersion(), request.getClient(),
                request.getBackend(), request.getOptimizationIteration(), request.getCorrelationIdentifier(), result);
    }
    
    
    /**
     * Create a {@link AttachNodeResponse} object from the given {@link ObjectInputStream}.
     * 
     * @param ois
     *            The stream to read from.
     * @return The read {@link AttachNodeResponse} object.
     * @throws IOException
     *             If reading fails.
     * @throws ClassNotFoundException
     *             If a cast failed.
     */
    public static AttachNodeResponse fromStream(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        return new AttachNodeResponse(MessageType.AttachNodeResponse, ApiVersion.fromVersion(ois.readInt()),
                NodeIdentifier.node(ois.readInt()), (LocationIdentifier) ois.readObject(),
                ois.readInt(), ois.readLong(), (AttachNodeResult) ois.readObject());
    }
    

    @Override
    public void writeAdditionalFields(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(result);
    }


    /**
     * Return the result of the {@link AttachNodeRequest}
     * 
     * @return The result of the {@link AttachNodeRequest}
     */
    public AttachNodeResult getResult()
    {
        return this.result;
    }
}
