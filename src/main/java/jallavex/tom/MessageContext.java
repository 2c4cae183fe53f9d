package jallavex.tom;

import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.GroupViewIndex;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.util.Set;

/**
 * Context in which a request is executed: the request's header and the consensus that ordered it.
 */
public class MessageContext {

    protected final int sender;
    protected final GroupViewIndex viewID;
    protected final TOMMessageType type;
    protected final int session;
    protected final int sequence;
    protected final int operationId;
    protected final int replyServer;
    protected final byte[] signature;
    protected final long timestamp;
    protected final int numOfNonces;
    protected final long seed;

    /** Regency and leader of the consensus, -1 if the request was not ordered. */
    protected final int regency;
    protected final int leader;
    protected final int consensusId;
    /** Messages proving the decision of the consensus. */
    protected final Set<ConsensusMessage> proof;
    /** First request of the batch that contained this request. */
    protected final TOMMessage firstInBatch;
    protected final boolean noOp;

    /** Whether the request is executed unordered. */
    public boolean readOnly = false;

    public MessageContext(int sender, GroupViewIndex viewID, TOMMessageType type, int session, int sequence,
                          int operationId, int replyServer, byte[] signature, long timestamp, int numOfNonces,
                          long seed, int regency, int leader, int consensusId, Set<ConsensusMessage> proof,
                          TOMMessage firstInBatch, boolean noOp) {
        this.sender = sender;
        this.viewID = viewID;
        this.type = type;
        this.session = session;
        this.sequence = sequence;
        this.operationId = operationId;
        this.replyServer = replyServer;
        this.signature = signature;
        this.timestamp = timestamp;
        this.numOfNonces = numOfNonces;
        this.seed = seed;
        this.regency = regency;
        this.leader = leader;
        this.consensusId = consensusId;
        this.proof = proof;
        this.firstInBatch = firstInBatch;
        this.noOp = noOp;
    }

    public int getSender() {
        return sender;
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

    public int getConsensusId() {
        return consensusId;
    }

    /**
     * Rebuilds the request this context belongs to with the given content.
     */
    public TOMMessage recreateTOMMessage(byte[] content) {
        TOMMessage message = new TOMMessage(sender, session, sequence, operationId, content, viewID, type);
        message.setReplyServer(replyServer);
        message.serializedMessageSignature = signature;
        message.timestamp = timestamp;
        message.numOfNonces = numOfNonces;
        message.seed = seed;
        return message;
    }
}
