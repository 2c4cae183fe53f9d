package jallavex.clientsmanagement;

import jallavex.tom.core.messages.TOMMessage;

import java.util.List;

/**
 * Used to notify an object about timed out requests.
 */
public interface RequestTimeoutReceiver {
    /**
     * Called when a request timed out for the first time.
     * @param request The request that timed out.
     * @see #requestsTimedoutSecondTime(List)
     */
    void requestTimedoutFirstTime(TOMMessage request);

    /**
     * Called when one or more requests timed out for the second time, i.e. for at least two times now.
     * @param requests The requests that timed out.
     * @see #requestTimedoutFirstTime(TOMMessage)
     */
    void requestsTimedoutSecondTime(List<TOMMessage> requests);
}
