package jallavex.tom.core.messages;

import jallavex.communication.SystemMessage;
import jallavex.group.GroupViewIndex;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.optimization.latencies.measuring.MeasuringTrigger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * Request of a client or reply of a replica. Identified by sender, session, sequence and
 * operation id. Transient fields stay local and are never written by wExternal.
 */
public class TOMMessage extends SystemMessage implements Cloneable {

    protected GroupViewIndex viewID;
    protected TOMMessageType type;
    protected int session;
    protected int sequence;
    protected int operationId;
    protected byte[] content = null;
    /**
     * Current view sent back to a client whose view is outdated, null otherwise.
     */
    protected ReconfigurableStandbyGroupView view;
    /**
     * The value -1 means unset.
     */
    protected int replyServer = -1;
    protected MeasuringTrigger measuringTrigger;
    protected MeasuringProbe probe;

    /**
     * Derived from sender, sequence and session by buildId. It is never serialized and is rebuilt
     * after every read and every session change.
     */
    protected transient int id;
    public transient long timestamp = 0;
    public transient long seed = 0;
    public transient int numOfNonces = 0;
    public transient boolean signed = false;
    public transient long receptionTimeMs;
    public transient long receptionTimeNs;

    public transient boolean timeout = false;
    public transient boolean recvFromClient = false;

    public transient byte[] serializedMessage = null;
    public transient byte[] serializedMessageSignature = null;

    /**
     * Time-stamps for analyzing the events in the consensus pipeline
     */
    public transient long consensusStartTimeNs = 0;
    public transient long proposeReceivedTimeNs = 0;
    public transient long writeSentTime = 0;
    public transient long acceptSentTime = 0;
    public transient long decisionTimeNs = 0;
    public transient long deliveryTimeNs = 0;

    public transient TOMMessage reply = null;

    public transient boolean alreadyProposed = false;

    public transient boolean shouldMeasure;
    public transient int measuringCorrelationIdentifier;

    public TOMMessage() {
    }

    public TOMMessage(int sender, int session, int sequence, int operationId,
                      byte[] content, GroupViewIndex view, TOMMessageType type) {
        super(sender);
        this.session = session;
        this.sequence = sequence;
        this.operationId = operationId;
        this.viewID = view;
        this.content = content;
        this.type = type;
        buildId();
    }

    public TOMMessage(int sender, int session, int sequence, int operationId,
                      byte[] content, GroupViewIndex view, TOMMessageType type, MeasuringProbe probe) {
        this(sender, session, sequence, operationId, content, view, type);
        this.probe = probe;
    }

    /**
     * Reply carrying the current view, e.g. for a client with an outdated view. Its content is
     * empty.
     */
    public TOMMessage(int sender, int session, int sequence, int operationId, GroupViewIndex viewIndex,
                      ReconfigurableStandbyGroupView view, TOMMessageType type) {
        this(sender, session, sequence, operationId, new byte[0], viewIndex, type);
        this.view = view;
    }

    /**
     * Copy of the request's sender, sequence, operation id, content and type for the given session
     * and view, e.g. to resend it after a view change.
     */
    public static TOMMessage fromRequest(TOMMessage request, int session, GroupViewIndex viewIndex) {
        return new TOMMessage(request.sender, session, request.sequence, request.operationId, request.content,
                viewIndex, request.type);
    }

    public MeasuringTrigger getMeasuringTrigger() {
        return measuringTrigger;
    }

    public MeasuringProbe getProbe() {
        return probe;
    }

    public void setProbe(MeasuringProbe probe) {
        this.probe = probe;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
        buildId();
        clearSerialized();
    }

    public int getSequence() {
        return sequence;
    }

    public int getOperationId() {
        return operationId;
    }

    public GroupViewIndex getViewID() {
        return viewID;
    }

    public void setViewIndex(GroupViewIndex viewIndex) {
        this.viewID = viewIndex;
        clearSerialized();
    }

    public ReconfigurableStandbyGroupView getView() {
        return view;
    }

    public void setView(ReconfigurableStandbyGroupView view) {
        this.view = view;
    }

    public TOMMessageType getReqType() {
        return type;
    }

    public void setType(TOMMessageType type) {
        this.type = type;
        clearSerialized();
    }

    public int getId() {
        return id;
    }

    public byte[] getContent() {
        return content;
    }

    public int getReplyServer() {
        return replyServer;
    }

    public void setReplyServer(int replyServer) {
        this.replyServer = replyServer;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TOMMessage)) {
            return false;
        }
        TOMMessage mc = (TOMMessage) o;
        return mc.getSender() == this.sender && mc.getSession() == this.session
                && mc.getSequence() == this.sequence && mc.getOperationId() == this.operationId;
    }

    /**
     * Unlike equals, also compares view index, type, reply server and content.
     */
    public boolean deepEquals(TOMMessage other) {
        return equals(other) && Objects.equals(viewID, other.viewID) && type == other.type
                && replyServer == other.replyServer && Arrays.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    @Override
    public String toString() {
        return String.format("%s (%s) id#%d - sequence#%d operation#%d from %d within session %d in view %s",
                getClass().getSimpleName(),
                type != null ? type.toString() : "null",
                getId(),
                getSequence(),
                getOperationId(),
                getSender(),
                getSession(),
                viewID != null ? getViewID().toString() : "null");
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        wExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        rExternal(in);
    }

    /**
     * Layout: nine ints (sender, three view indexes, type, session, sequence, operation id, reply
     * server), then content, trigger, probe and view, each as a length int plus bytes, with -1 for
     * null. viewID and type must be non-null. rExternal must read in exactly this order.
     */
    public void wExternal(DataOutput out) throws IOException {
        out.writeInt(sender);
        out.writeInt(viewID.getActiveViewIndex());
        out.writeInt(viewID.getPassiveViewIndex());
        out.writeInt(viewID.getTransitionViewIndex());
        out.writeInt(type.toInt());
        out.writeInt(session);
        out.writeInt(sequence);
        out.writeInt(operationId);
        out.writeInt(replyServer);
        writeBytes(out, content);
        writeBytes(out, measuringTrigger != null ? measuringTrigger.getBytes() : null);
        writeBytes(out, probe != null ? probe.getBytes() : null);
        if (view == null) {
            out.writeInt(-1);
        } else {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeObject(view);
                oos.flush();
                writeBytes(out, baos.toByteArray());
            }
        }
    }

    /**
     * Mirrors wExternal field for field.
     */
    public void rExternal(DataInput in) throws IOException, ClassNotFoundException {
        sender = in.readInt();
        viewID = new GroupViewIndex(in.readInt(), in.readInt(), in.readInt());
        type = TOMMessageType.fromInt(in.readInt());
        session = in.readInt();
        sequence = in.readInt();
        operationId = in.readInt();
        replyServer = in.readInt();
        content = readBytes(in);
        byte[] bytes = readBytes(in);
        if (bytes != null) {
            measuringTrigger = MeasuringTrigger.fromBytes(bytes);
        }
        bytes = readBytes(in);
        if (bytes != null) {
            probe = MeasuringProbe.fromBytes(bytes);
        }
        bytes = readBytes(in);
        if (bytes != null) {
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                // A view holds the nodes' public keys, whose classes lie in sun.security.
                ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("jallavex.**;java.**;sun.security.**;!*"));
                view = (ReconfigurableStandbyGroupView) ois.readObject();
            }
        }
        // Because id is transient, it is recomputed from the fields just read.
        buildId();
    }

    private static void writeBytes(DataOutput out, byte[] bytes) throws IOException {
        if (bytes == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /**
     * Returns null for length -1; any other negative length throws IOException. Reads at most
     * 8192 bytes per step, so short input fails with EOFException before the full declared length
     * is allocated.
     */
    private static byte[] readBytes(DataInput in) throws IOException {
        int length = in.readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new IOException("Invalid field length " + length);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Drops the cached serialized form and signature, which no longer match after a field of the
     * wire format changed, so they are rebuilt on the next send.
     */
    private void clearSerialized() {
        serializedMessage = null;
        serializedMessageSignature = null;
        signed = false;
    }

    private void buildId() {
        int hash = 5;
        hash = 59 * hash + getSender();
        hash = 59 * hash + sequence;
        hash = 59 * hash + session;
        id = hash;
    }

    /**
     * Shallow copy: content, view, trigger, probe, reply and the serialized arrays are shared with
     * the original.
     */
    @Override
    public TOMMessage clone() throws CloneNotSupportedException {
        return (TOMMessage) super.clone();
    }
}
