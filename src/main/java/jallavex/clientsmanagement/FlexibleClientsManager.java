package jallavex.clientsmanagement;

import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.checkpoint.DecidedRequests;
import jallavex.tom.core.messages.TOMMessage;

import java.io.Closeable;
import java.util.LinkedList;
import java.util.List;

/**
 * This interface defines the operations that must be provided by the client requests manager.
 */
public interface FlexibleClientsManager extends
        ClientRequestQueue, ClientsManager,
        CheckpointReceiver, Closeable {

    @Override @Deprecated
    LinkedList<TOMMessage> getPendingRequests();

    List<TOMMessage> getRequests();

    /**
     * Pause the client manager. The client manager can still receive requests and add them to the client queues,
     * i.e. request will be ordered in the correct order, but the client manager will not add them to the request
     * queue from which replicas retrieve requests for proposing.
     */
    void pause();

    void resume();

    /**
     * Indicates to the client manager that the given {@link DecidedRequests} have been decided by the consensus.
     * Implementations should move the requests to an ordered list.
     *
     * @param requests The decided requests.
     */
    void requestsOrdered(DecidedRequests requests);
}
