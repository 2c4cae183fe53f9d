package jallavex.communication.client;

import jallavex.tom.core.messages.TOMMessage;

/**
 * Handles a message received from a client.
 */
public interface ServiceMessageHandler {

    void handleServiceMessage(TOMMessage message);

}
