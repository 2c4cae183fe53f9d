/*
 * Base for messages tagged with a type, an API version and the sending node. There are two
 * serialization paths. toBytes writes the type key, version, node identifier and node name with an
 * ObjectOutputStream, then lets subclasses append fields through writeAdditionalFields.
 * writeExternal and readExternal instead write the sender id first and the whole node object last,
 * and they must mirror each other. getSize caches the toBytes result, so its length reflects the
 * fields as they were on the first call.
 */
package jallavex.communication.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.SystemMessage;
import jallavex.identity.NodeIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Objects;

public abstract class BaseMessage extends SystemMessage implements JallaVexMessage {


    protected MessageType type;
    protected ApiVersion version;
    protected NodeIdentifier node;
    protected byte[] serializedMessage;

    public BaseMessage(){
    }

    /**
     * node must be non-null, since its identifier is read before any check; type and version are
     * rejected if null.
     */
    public BaseMessage(MessageType type, ApiVersion version, NodeIdentifier node){
        super(node.getIdentifier());
        this.type = Objects.requireNonNull(type, "Key must not be null!");
        this.version = Objects.requireNonNull(version, "Version must not be null!");
        Objects.requireNonNull(this.sender, "Sender must not be null!");
        this.node = node;
    }

    public MessageType getType() {
        return this.type;
    }

    public ApiVersion getVersion() {
        return this.version;
    }

    public NodeIdentifier getNode() {
        return this.node;
    }

    @Override
    public int getSize() throws MessageSerializationException {
        // Serializes only on the first call. Later calls return the cached length even if fields
        // have changed since.
        if(this.serializedMessage == null) this.serializedMessage = this.toBytes();
        return this.serializedMessage.length;
    }

    public byte[] toBytes() throws MessageSerializationException {
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(baos)) {

                // Base fields come first and subclass fields after them, as CorrelatedMessage does
                // when it appends its correlation id.
                this.writeFields(oos);
                this.writeAdditionalFields(oos);

                // Flushing before toByteArray makes sure data still buffered in the
                // ObjectOutputStream is included.
                oos.flush();

                return baos.toByteArray();
            }
        }catch(IOException cause){
            // Any I/O failure is wrapped, so callers only have to handle
            // MessageSerializationException.
            throw new MessageSerializationException("Serializing message failed!", cause);
        }
    }

    public void writeFields(ObjectOutputStream oos) throws IOException{
        oos.writeInt(this.type.getKey());
        oos.writeInt(this.version.getVersion());
        oos.writeInt(this.node.getIdentifier());
        oos.writeObject(this.node.getName());
    }

    /**
     * Empty hook; subclasses with extra state override it to append after writeFields.
     */
    public void writeAdditionalFields(ObjectOutputStream oos) throws IOException {

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The field order differs from writeFields (sender first, whole node object last);
        // readExternal depends on this exact order.
        out.writeInt(this.node.getIdentifier());
        out.writeInt(this.type.getKey());
        out.writeInt(this.version.getVersion());
        out.writeObject(this.node);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.sender = in.readInt();
        // fromKey throws IllegalArgumentException for a key with no constant, which aborts
        // deserialization.
        this.type = MessageType.fromKey(in.readInt());
        this.version = ApiVersion.fromVersion(in.readInt());
        this.node = (NodeIdentifier) in.readObject();
    }

    @Override
    public String toString(){
        return String.format("%s v%s from %s",
                this.getType().getName(),
                this.getVersion().getVersion(),
                this.getNode());
    }
}
