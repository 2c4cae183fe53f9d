package jallavex.server;

import jallavex.communication.CommunicationListener;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.communication.client.SendData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexibleReplier {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    protected final FlexibleServerCommunicationSystem communication;
    protected final List<CommunicationListener> listeners;

    public FlexibleReplier(FlexibleServerCommunicationSystem communication) {
        this.communication = communication;
        this.listeners = new ArrayList<>();
    }
    
    /**
     * Listeners run in the order they were added.
     */
    public void addCommunicationListener(CommunicationListener listener) {
    	listeners.add(listener);
    }

    /**
     * Passes the reply through all registered listeners and sends the
     * resulting reply to its target.
     *
     * @param reply the sendData to send back the client
     */
    public void manageReply(SendData reply) {
		// Each listener receives the reply returned by the previous one, so the last listener
		// decides what is sent and to which target.
		for (CommunicationListener listener : this.listeners) {
			reply = listener.onSendServiceReply(reply);
		}
		this.communication.send(reply.getTarget(), reply.getReply());
    }

}
