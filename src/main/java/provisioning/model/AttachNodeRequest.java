package provisioning.model;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import provisioning.tasks.AttachNodeState;
import provisioning.tasks.DefaultAttachNodeState;

public class AttachNodeRequest extends ProvisioningRequest
{

    private static final long serialVersionUID = 1722707969398057788L;
    
    protected final AttachNodeState state;


    /**
     * Create a {@link AttachNodeRequest}.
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
     * @param state
     *            The node to attach.
     * 
     */
    public AttachNodeRequest(MessageType type, ApiVersion version, NodeIdentifier client,
            LocationIdentifier backend, int optimizationIteration, long correlationIdentifier,
            AttachNodeState state)
    {
        super(type, version, client, backend, optimizationIteration, correlationIdentifier);
        
        this.state = ObjectArguments.objectNotNull(state);
    }


    /**
     * Create a {@link AttachNodeRequest} using the {@link MessageType#AttachNodeRequest}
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
     * @param state
     *            The node to attach.
     * 
     */
    public AttachNodeRequest(NodeIdentifier client, LocationIdentifier backend,
            int optimizationIteration, long correlationIdentifier, AttachNodeState state)
    {
        this(MessageType.AttachNodeRequest, ApiVersion.CURRENT, client, backend, optimizationIteration, correlationIdentifier, state);
    }

    /**
     * Get the state of the node to attach.
     *
     * @return The description of the node that needs to be attached
     */
    public AttachNodeState getState()
    {
        return this.state;
    }

    /**
     * Create a {@link AttachNodeRequest} object from the given {@link ObjectInputStream}.
     * 
     * @param ois
     *            The stream to read from.
     * @return The read {@link AttachNodeRequest} object.
     * @throws IOException
     *             If reading fails.
     * @throws ClassNotFoundException
     *             If a cast failed.
     */
    public static AttachNodeRequest fromStream(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        return new AttachNodeRequest(MessageType.AttachNodeRequest, ApiVersion.fromVersion(ois.readInt()),
                NodeIdentifier.node(ois.readInt()), (LocationIdentifier) ois.readObject(),
                ois.readInt(), ois.readLong(), (DefaultAttachNodeState) ois.readObject());
    }

    
    @Override
    public void writeAdditionalFields(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(state);
    }
}
