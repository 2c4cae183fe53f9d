/*
 * Callback that takes a send-service reply and returns a SendData result.
 */
package jallavex.communication;

import jallavex.communication.client.SendData;

public interface CommunicationListener {

    SendData onSendServiceReply(SendData reply);

}
