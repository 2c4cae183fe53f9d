/*
 * Lets a single TOMMessage travel between replicas as a SystemMessage. The superclass header with
 * the sender goes first, then the request in TOMMessage's own wire layout; reading mirrors that
 * order.
 */
package jallavex.tom.core.messages;

import jallavex.communication.SystemMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Carries a client request that timed out at a replica to the current coordinator.
 */
public class ForwardedMessage extends SystemMessage {

    protected TOMMessage request;

    /**
     * Needed so the message can be created empty and then filled by readExternal.
     */
    public ForwardedMessage() {
    }

    public ForwardedMessage(int sender, TOMMessage request) {
        super(sender);
        this.request = request;
    }

    public TOMMessage getRequest() {
        return request;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The request must be non-null, with a non-null view index and type.
        request.wExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // rExternal also rebuilds the request's transient id.
        request = new TOMMessage();
        request.rExternal(in);
    }

    @Override
    public String toString() {
        return String.format("%s of %s from %d", getClass().getSimpleName(), request, sender);
    }
}
