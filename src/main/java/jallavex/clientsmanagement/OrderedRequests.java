package jallavex.clientsmanagement;

import jallavex.state.checkpoint.Checkpoint;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.tom.core.messages.TOMMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Keeps a log of ordered requests but guarantees that the log does not get too big once checkpoints are received.
 */
@NotThreadSafe
public class OrderedRequests implements CheckpointReceiver {

    protected Map<Integer, TOMMessage> currentRequests;
    protected Map<Integer, TOMMessage> cachedRequests;
    protected int lastCheckpointInstance;

    public OrderedRequests() {
        currentRequests = new HashMap<>();
        cachedRequests = new HashMap<>();
        lastCheckpointInstance = -1;
    }

    @Override
    public void onCheckpointCreated(Checkpoint checkpoint) {
        this.lastCheckpointInstance = checkpoint.getInfo().getConsensusInstance();
        // Keep the current requests until the next checkpoint.
        this.cachedRequests = currentRequests;
        this.currentRequests = new HashMap<>();
    }

    public void clear() {
        this.currentRequests.clear();
        this.cachedRequests.clear();
    }

    public TOMMessage get(int requestIdentifier) {
        if (currentRequests.containsKey(requestIdentifier)) {
            return currentRequests.get(requestIdentifier);
        } else {
            return cachedRequests.get(requestIdentifier);
        }
    }

    public boolean containsKey(int requestIdentifier) {
        return currentRequests.containsKey(requestIdentifier) || cachedRequests.containsKey(requestIdentifier);
    }

    public void put(int requestIdentifier, TOMMessage request) {
        // Add the request to the current requests.
        currentRequests.put(requestIdentifier, request);
        // If the request was in the cached requests, it is no longer there.
        cachedRequests.remove(requestIdentifier);
    }

    public List<TOMMessage> values() {
        List<TOMMessage> result = new ArrayList<>();
        result.addAll(currentRequests.values());
        result.addAll(cachedRequests.values());
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s (%d total, %d since checkpoint %d, %d cached from before", this.getClass().getSimpleName(), currentRequests.size()+cachedRequests.size(), currentRequests.size(), this.lastCheckpointInstance, cachedRequests.size());
    }

}
