package jallavex.communication.client;

import jallavex.tom.core.messages.TOMMessage;

/**
 * Replica side of the client communication.
 */
public interface CommunicationSystemServerSide {

    /**
     * Sends the message to every client in targets.
     */
    void send(int[] targets, TOMMessage message, boolean serializeClassHeaders);

}
