package jallavex.communication.client;

/**
 * Listens for the replies to an asynchronously sent request.
 */
public interface ReplyListener {

}
