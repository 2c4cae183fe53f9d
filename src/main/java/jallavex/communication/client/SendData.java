package jallavex.communication.client;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

/**
 * A reply of this replica, the client it goes to, the request it answers and the consensus
 * instance that decided that request.
 */
public class SendData {

    protected final TOMMessage reply;
    protected final NodeIdentifier target;
    protected final TOMMessage request;
    protected final int consensusInstance;

    public SendData(TOMMessage reply, NodeIdentifier target, TOMMessage request, int consensusInstance) {
        this.reply = reply;
        this.target = target;
        this.request = request;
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
