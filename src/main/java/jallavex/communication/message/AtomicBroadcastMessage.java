/*
 * A request message carried through atomic broadcast. Its sender, session, sequence, operation id,
 * view index, type, reply server, payload and optional measuring trigger and probe go onto the
 * wire. The many transient fields hold per-replica processing state and timing and are never
 * serialized. wExternal and rExternal define a fixed binary layout in which each optional block is
 * length-prefixed and -1 marks it absent. messageToBytes and bytesToMessage apply that layout to
 * byte arrays. equals and compareTo identify a message by sender, session, sequence and operation
 * id. hashCode returns id, which buildId recomputes after construction and after deserialization.
 */
package jallavex.communication.message;

import jallavex.communication.SystemMessage;
import jallavex.group.GroupViewIndex;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.optimization.latencies.measuring.MeasuringTrigger;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.util.DebugInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;

import org.slf4j.LoggerFactory;

public class AtomicBroadcastMessage extends SystemMessage implements Externalizable, Comparable, Cloneable {

    /**
     * Serialized as three ints (active, passive, transition index). wExternal reads it without a
     * null check, so a message needs a view before it is serialized.
     */
    private GroupViewIndex viewID;
    private TOMMessageType type;
    private int session;
    private int sequence;
    private int operationId;
    private byte[] content = null;
    /**
     * Not written to the wire; buildId rebuilds it whenever sender, session and sequence are set.
     */
    private transient int id;
    /**
     * These transient fields are skipped by wExternal, so a message from bytesToMessage starts
     * with their defaults (0, -1, false or null).
     */
    public transient long timestamp = 0;
    public transient long seed = 0;
    public transient int numOfNonces = 0;
    public transient int destination = -1;
    public transient boolean signed = false;
    public transient long receptionTime;
    public transient long receptionTimestamp;

    public transient boolean timeout = false;
    public transient boolean recvFromClient = false;

    public transient boolean isValid = false;

    /**
     * clone copies these array references, so a clone and its original share the same arrays.
     */
    public transient byte[] serializedMessage = null;
    public transient byte[] serializedMessageSignature = null;
    public transient byte[] serializedMessageMAC = null;

    /**
     * Time-stamps for analyzing the events in the consensus pipeline
     */
    public transient long consensusStartTime = 0;
    public transient long proposeReceivedTime = 0;
    public transient long writeSentTime = 0;
    public transient long acceptSentTime = 0;
    public transient long decisionTime = 0;
    public transient long deliveryTime = 0;
    public transient long executedTime = 0;

    public transient AtomicBroadcastMessage reply = null;

    public transient boolean alreadyProposed = false;
    /**
     * Unlike the transient fields, this is serialized; -1 is its default.
     */
    private int replyServer = -1;
    /**
     * Serialized through getBytes and fromBytes as a length-prefixed block, or as -1 when null.
     */
    protected MeasuringTrigger measuringTrigger;
    protected MeasuringProbe probe;
    public transient boolean shouldMeasure;
    public transient int measuringCorrelationIdentifier;
    /**
     * Used by bytesToMessage before rExternal fills the fields; id stays 0 until then.
     */
    public AtomicBroadcastMessage() {
    }

    public AtomicBroadcastMessage(int sender, int session, int sequence, int operationId,
                                  byte[] content, GroupViewIndex view, TOMMessageType type) {
        super(sender);
        this.session = session;
        this.sequence = sequence;
        this.operationId = operationId;
        this.viewID = view;
        // buildId must run after session and sequence are assigned (sender comes from super).
        // Content and type do not take part in the id.
        buildId();
        this.content = content;
        this.type = type;

    }
    public AtomicBroadcastMessage(int sender, int session, int sequence, int operationId,
                                  byte[] content, GroupViewIndex view, TOMMessageType type,
                                  MeasuringTrigger measurementTrigger) {
        this(sender, session, sequence, operationId, content, view, type);
        this.measuringTrigger = measurementTrigger;
    }
    public AtomicBroadcastMessage(int sender, int session, int sequence, int operationId,
                                  byte[] content, GroupViewIndex view, TOMMessageType type,
                                  MeasuringProbe probe) {
        this(sender, session, sequence, operationId, content, view, type);
        this.probe = probe;
    }

    public AtomicBroadcastMessage(int sender, int session, int sequence, int operationId,
                                  byte[] content, GroupViewIndex view, TOMMessageType type,
                                  MeasuringTrigger measurementTrigger, MeasuringProbe probe) {

        this(sender, session, sequence, operationId, content, view, type);
        this.measuringTrigger = measurementTrigger;
        this.probe = probe;
    }
    public MeasuringTrigger getMeasuringTrigger() {
        return measuringTrigger;
    }
    public void setMeasuringTrigger(MeasuringTrigger measuringTrigger) {
        this.measuringTrigger = measuringTrigger;
    }
    public MeasuringProbe getProbe() {
        return probe;
    }
    public void setProbe(MeasuringProbe probe) {
        this.probe = probe;
    }
    /**
     * Transient and not copied by serialization.
     */
    private transient DebugInfo info = null;

    public DebugInfo getDebugInfo() {
        return info;
    }
    public void setDebugInfo(DebugInfo info) {
        this.info = info;
    }
    public int getSession() {
        return session;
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

    public TOMMessageType getReqType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * View, type, content and reply server are ignored, so copies of one request seen in different
     * views compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof AtomicBroadcastMessage)) {
            return false;
        }

        AtomicBroadcastMessage mc = (AtomicBroadcastMessage) o;

        // Equality ignores view. compareTo checks equals before anything else.
        return ((mc.getSender() == this.sender) && (mc.getSession() == this.session) &&
                (mc.getSequence() == this.sequence) &&
                (mc.getOperationId() == this.operationId));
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

    /**
     * The header is nine ints (36 bytes), followed by three length-prefixed blocks. For 10 content
     * bytes with no trigger or probe, that is 36 + 4+10 + 4 + 4 = 58 bytes.
     */
    public void wExternal(DataOutput out) throws IOException {

        out.writeInt(sender); // [4] 0-4
        out.writeInt(viewID.getActiveViewIndex()); // [4] 4-8
        out.writeInt(viewID.getPassiveViewIndex());
        out.writeInt(viewID.getTransitionViewIndex());
        // type must be non-null here, just like viewID above.
        out.writeInt(type.toInt());
        out.writeInt(session);
        out.writeInt(sequence);
        out.writeInt(operationId);
        out.writeInt(replyServer);
        // An empty array writes length 0 and no bytes, which rExternal tells apart from an absent
        // (-1) payload.
        if (content == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(content.length);
            out.write(content);
        }
        if (measuringTrigger ==null) {
            out.writeInt(-1);
        } else {
            byte[] triggerBytes = measuringTrigger.getBytes();
            out.writeInt(triggerBytes.length);
            out.write(triggerBytes);
        }
        if (probe ==null) {
            out.writeInt(-1);
        } else {
            byte[] probeBytes = probe.getBytes();
            out.writeInt(probeBytes.length);
            out.write(probeBytes);
        }
    }

    /**
     * Reads in exactly the order wExternal writes; the two methods must be changed together.
     */
    public void rExternal(DataInput in) throws IOException, ClassNotFoundException {
        sender = in.readInt(); // [4] 0-4
        viewID = new GroupViewIndex(in.readInt(), in.readInt(), in.readInt());
        type = TOMMessageType.fromInt(in.readInt());
        session = in.readInt();
        sequence = in.readInt();
        operationId = in.readInt();
        replyServer = in.readInt();
        int toRead = in.readInt();
        // Only -1 means absent. Any other negative length makes readBytes throw IOException, and 0
        // yields an empty array.
        if (toRead != -1) {
            content = readBytes(in, toRead);
        }
        toRead = in.readInt();
        if (toRead != -1) {
            byte[] triggerBytes = readBytes(in, toRead);
            measuringTrigger = MeasuringTrigger.fromBytes(triggerBytes);
        }
        toRead = in.readInt();
        if (toRead != -1) {
            byte[] probeBytes = readBytes(in, toRead);
            probe = MeasuringProbe.fromBytes(probeBytes);
        }

        // The id is not on the wire, so it is rebuilt from the fields just read.
        buildId();
    }

    /**
     * Reads at most 8192 bytes at a time, so memory grows with the bytes actually received rather
     * than the declared length. For example, 20000 is read as 8192, 8192 and 3616. A stream that
     * ends early makes readFully throw EOFException.
     */
    private static byte[] readBytes(DataInput in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid field length " + length);
        }
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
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
     * Example with sender 1, sequence 2, session 3: 5 → 59·5+1 = 296 → 59·296+2 = 17466 →
     * 59·17466+3 = 1030497. Large values wrap silently in int arithmetic, and different messages
     * can share an id.
     */
    private void buildId() {
        int hash;
        hash = 5;

        hash = 59 * hash + getSender();
        hash = 59 * hash + sequence;
        hash = 59 * hash + session;

        id = hash;
    }

    public static int getSenderFromId(int id) {
        return id >>> 20;
    }

    /**
     * If wExternal throws, no exception reaches the caller; it gets whatever bytes were written
     * before the failure.
     */
    public static byte[] messageToBytes(AtomicBroadcastMessage m) {

        byte[] result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            m.wExternal(dos);
            dos.flush();
        } catch (Exception e) {
        }

        result = baos.toByteArray();

        return result;
    }

    /**
     * Returns null after logging when the bytes are truncated or malformed, so callers must check
     * for null.
     */
    public static AtomicBroadcastMessage bytesToMessage(byte[] bytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);

        AtomicBroadcastMessage m = new AtomicBroadcastMessage();
        try {
            m.rExternal(dis);
            return m;
        } catch (Exception e) {
            LoggerFactory.getLogger(AtomicBroadcastMessage.class).error("Failed to deserialize TOMMessage", e);
        }

        return null;
    }

    /**
     * Orders by sender, then session, then sequence, then operation id. These are the same keys
     * equals uses, so 0 comes back exactly when equals is true. An argument of another class
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        int BEFORE = -1;
        int EQUAL = 0;
        int AFTER = 1;

        AtomicBroadcastMessage tm = (AtomicBroadcastMessage) o;

        if (this.equals(tm)) {
            return EQUAL;
        }

        // try to find a distinguishing, comparable quality
        if (this.getSender() < tm.getSender()) {

            return BEFORE;
        } else if (this.getSender() > tm.getSender()) {

            return AFTER;
        } else {

            if (this.getSession() < tm.getSession()) {

                return BEFORE;
            } else if (this.getSession() > tm.getSession()) {

                return AFTER;
            } else {

                if (this.getSequence() < tm.getSequence()) {

                    return BEFORE;
                } else if (this.getSequence() > tm.getSequence()) {

                    return AFTER;
                } else {

                    if (this.getOperationId() < tm.getOperationId()) {

                        return BEFORE;
                    } else if (this.getOperationId() > tm.getOperationId()) {

                        return AFTER;
                    } else {
                        return EQUAL;
                    }
                }
            }
        }
    }

    /**
     * Goes through the full constructor, so the clone gets a fresh id from the same keys. The
     * content, view, trigger, probe, reply and debug info are shared with the original, not
     * deep-copied.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        AtomicBroadcastMessage clone = new AtomicBroadcastMessage(this.sender, this.session,
                this.sequence, this.operationId, this.content, this.viewID, this.type, this.measuringTrigger, this.probe);
        clone.setReplyServer(this.replyServer);
        clone.acceptSentTime = this.acceptSentTime;
        clone.alreadyProposed = this.alreadyProposed;
        clone.authenticated = this.authenticated;
        clone.consensusStartTime = this.consensusStartTime;
        clone.decisionTime = this.decisionTime;
        clone.deliveryTime = this.deliveryTime;
        clone.destination = this.destination;
        clone.executedTime = this.executedTime;
        clone.info = this.info;
        clone.isValid = this.isValid;
        clone.numOfNonces = this.numOfNonces;
        clone.proposeReceivedTime = this.proposeReceivedTime;
        clone.receptionTime = this.receptionTime;
        clone.receptionTimestamp = this.receptionTimestamp;
        clone.recvFromClient = this.recvFromClient;
        clone.reply = this.reply;
        clone.seed = this.seed;
        clone.serializedMessage = this.serializedMessage;
        clone.serializedMessageMAC = this.serializedMessageMAC;
        clone.serializedMessageSignature = this.serializedMessageSignature;
        clone.signed = this.signed;
        clone.timeout = this.timeout;
        clone.timestamp = this.timestamp;
        clone.writeSentTime = this.writeSentTime;
        return clone;
    }

    public int getReplyServer() {
        return replyServer;
    }

    public void setReplyServer(int replyServer) {
        this.replyServer = replyServer;
    }
}
