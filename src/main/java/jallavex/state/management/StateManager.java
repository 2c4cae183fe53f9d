/*
 * Combines consensus execution events, the role of sender for consensus-instance synchronization
 * requests, and Closeable into one contract. It adds start, handling of state-management messages,
 * state requests by consensus id, and queries for stored and retrieval status.
 */
package jallavex.state.management;

import jallavex.consensus.ConsensusExecutionListener;
import jallavex.state.message.StateManagementMessage;

import java.io.Closeable;

public interface StateManager extends ConsensusExecutionListener, ConsensusInstanceSynchronizationSender, Closeable {

    void start();

    void handleMessage(final StateManagementMessage message);

    void synchronizeConsensusInstance();

    void requestState(final int lastCID);

    void requestServiceState(final int lastCID);

    int getLastStoredConsensusInstance();

    boolean isRetrievingState();

}
