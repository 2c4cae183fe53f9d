package jallavex.communication.client;

/**
 * Receives the replies arriving at the client side communication.
 */
public interface ReplyReceiver {

}
