/*
 * A state manager contract that also listens for total-order-multicast changes and can be closed.
 * Implementations receive executed batches and state-management messages and are asked for state
 * up to a given consensus instance.
 */
package jallavex.state.management;

import jallavex.state.message.StateManagementMessage;
import jallavex.tom.MessageContext;
import jallavex.tom.TotalOrderMulticastChangeListener;

import java.io.Closeable;

public interface GenericStateManager extends TotalOrderMulticastChangeListener, Closeable {

    void synchronizeReplicaState();

    void onBatchExecuted(int consensusInstance, byte[][] commands, MessageContext[] context, byte[][] results);

    void handleMessage(StateManagementMessage message);

    void analyzeState(int maxConsensusInstance);

    void requestServiceState(int lastConsensusInstance);

    boolean isRetrievingState();

}
