/*
 * Returns true for any request, even null, so none is rejected.
 */
package jallavex.tom.server;

import jallavex.tom.core.messages.TOMMessage;

/**
 * Accepts every request.
 */
public class PositiveVerifier implements RequestVerifier {

    @Override
    public boolean isValidRequest(TOMMessage request) {
        return true;
    }

}
