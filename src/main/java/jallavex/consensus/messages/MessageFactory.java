/*
 * Stamps every message it creates with the one sender id given at construction and one of three
 * type codes. PROPOSE carries the full value, while WRITE and ACCEPT carry only the value's hash.
 */
package jallavex.consensus.messages;

/**
 * Creates the consensus messages sent by one replica.
 */
public class MessageFactory {

    /**
     * The codes must stay distinct: ConsensusMessage switches on them to name the type, and a code
     * with no case there prints as an empty name.
     */
    public static final int PROPOSE = 44781;
    public static final int WRITE = 44782;
    public static final int ACCEPT = 44783;

    protected final int from;

    /**
     * @param from Identifier of the replica sending the created messages.
     */
    public MessageFactory(int from) {
        this.from = from;
    }

    public ConsensusMessage createPropose(int consensusInstance, int epoch, byte[] value) {
        return new ConsensusMessage(PROPOSE, consensusInstance, epoch, from, value);
    }

    public ConsensusMessage createWrite(int consensusInstance, int epoch, byte[] valueHash) {
        return new ConsensusMessage(WRITE, consensusInstance, epoch, from, valueHash);
    }

    public ConsensusMessage createAccept(int consensusInstance, int epoch, byte[] valueHash) {
        return new ConsensusMessage(ACCEPT, consensusInstance, epoch, from, valueHash);
    }
}
