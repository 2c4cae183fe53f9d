package jallavex.communication.client;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

/**
 * A reply of this replica, the client it goes to and the consensus instance that decided the
 * request it answers.
 */
public class SendData {

    protected final TOMMessage reply;
    protected final NodeIdentifier target;
    protected final int consensusInstance;

    public SendData(TOMMessage reply, NodeIdentifier target, TOMMessage request, int consensusInstance) {
        this.reply = reply;
        this.target = target;
        this.consensusInstance = consensusInstance;
    }

    public TOMMessage getReply() {
        return reply;
    }

    public NodeIdentifier getTarget() {
        return target;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    @Override
    public String toString() {
        return String.format("%s[reply=%s, target=%s, consensus=%d]", getClass().getSimpleName(), reply, target,
                consensusInstance);
    }
}
