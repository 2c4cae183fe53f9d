package jallavex.communication.client;

import jallavex.tom.core.messages.TOMMessage;

/**
 * Receives the requests that arrive from clients.
 */
public interface RequestReceiver {

    void requestReceived(TOMMessage message);

}
