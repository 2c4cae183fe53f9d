package jallavex.tom.core;

import jallavex.consensus.Decision;
import jallavex.statemanagement.ApplicationState;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.CertifiedDecision;
import jallavex.tom.server.Recoverable;

/**
 * Declares the delivery component's contract. It is connected to a TomLayer and receives decisions
 * and batches of ordered or unordered requests to deliver. It also takes updates of application
 * state and of the last executed consensus, and is controlled through start, join and shutdown
 * like a thread.
 */
public interface DeliveryThread {

    void connectTotalOrderMulticast(TomLayer tomLayer);

    Recoverable getRecoverer();

    void delivery(Decision dec);

    void deliverLock();

    void deliverUnlock();

    void canDeliver();

    void update(ApplicationState state);

    void updateLastExecutedConsensus(int newLastExecutedConsensus);

    void deliverMessages(int[] consId, int[] regencies, int[] leaders,
                         CertifiedDecision[] cDecs, TOMMessage[][] requests);

    void deliverUnordered(TOMMessage request, int regency);

    void clearDecisions();

    void start();

    void join() throws InterruptedException;

    void shutdown();

}
