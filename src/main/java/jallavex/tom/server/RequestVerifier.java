package jallavex.tom.server;

import jallavex.tom.core.messages.TOMMessage;

/**
 * Application check of client requests before they are ordered.
 */
public interface RequestVerifier {

    boolean isValidRequest(TOMMessage request);

}
