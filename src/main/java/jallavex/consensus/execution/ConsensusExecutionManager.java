/*
 * Defines the contract the proposer and message handling use to drive consensus instances one
 * after another. A proposer marks an instance as executing with setCurrentConsensus, builds its
 * value with createProposal and hands it to startConsensus, or undoes the mark with
 * setNoCurrentConsensus. Decisions move the last decided instance forward. Messages for instances
 * that cannot run yet are kept as out-of-context messages and processed later. start, pause,
 * resume and close control whether execution runs.
 */
package jallavex.consensus.execution;

import jallavex.consensus.Consensus;
import jallavex.consensus.ConsensusExecutionListener;
import jallavex.consensus.ConsensusMessagingListener;
import jallavex.consensus.FlexibleConsensus;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.roles.Acceptor;
import jallavex.consensus.roles.Proposer;
import jallavex.tom.core.ExecutionManager;
import jallavex.tom.core.TomLayer;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.CertifiedDecision;

import java.io.Closeable;
import java.util.Queue;

public interface ConsensusExecutionManager extends ExecutionManager, Closeable {

    /**
     * The proposer treats any value of 0 or more as an instance in progress and a negative value
     * as none.
     */
    int getCurrentlyExecutingConsensusInstance();

    /**
     * The proposer calls this with the last decided instance plus one before building the
     * proposal, so the instance counts as executing while the batch is assembled.
     */
    void setCurrentConsensus(int currentConsensusInstance);

    void installDecidedConsensus(FlexibleDecision decide);

    int getLastDecidedConsensusInstance();

    void discardLastDecidedConsensus();

    @Deprecated
    void installConsensus(int consenusInstance, CertifiedDecision certifiedDecision);

    void onConsensusDecision(int currentConsensusInstance);

    void onConsensusFinished(int consensusInstance);

    boolean isRunning();

    void setLastDecidedConsensus(int consenusInstance);

    /**
     * Undoes setCurrentConsensus when no proposal could be built, so the same instance number can
     * be proposed again.
     */
    void setNoCurrentConsensus();

    void signalIsLeader();

    void signalNewMessages();

    void handleMessage(ConsensusMessage consensusMessage);

    boolean hasMsgs();

    Queue<ConsensusMessage> getStoppedMsgs();

    void clearStopped();

    void start();

    void pause();

    void resume();

    boolean checkLimits(ConsensusMessage consensusMessage);

    boolean receivedOutOfContextPropose(int consensusInstance);

    FlexibleConsensus removeConsensus(int consensusInstance);

    void removeOutOfContexts(int consensusInstance);

    /**
     * The single-replica path in the proposer uses the returned object to decide an instance
     * locally without sending messages.
     */
    FlexibleConsensus getConsensus(int consensusId);

    boolean isDecidable(int consensusInstance);

    void processOutOfContextPropose(Consensus consensus);

    void addOutOfContextMessage(ConsensusMessage cm);

    /**
     * Expects the instance to be already marked as executing through setCurrentConsensus.
     */
    void startConsensus(int consensusInstance, Proposal propose);

    Proposal createProposal();

    TOMMessage[] deserializeProposal(byte[] value);

    void addToClientManager(TOMMessage[] requests);

    void processOutOfContext();

    void addExecutionListener(ConsensusExecutionListener consensusExecutionListener);

    void addMessagingListener(ConsensusMessagingListener consensusMessagingListener);

    @Deprecated
    boolean isStopped();

    @Deprecated
    void stop();

    @Deprecated
    void restart();

    @Deprecated
    void setNewLeader(int newLeader);

    @Deprecated
    int getCurrentLeader();

    @Deprecated
    void setTOMLayer(TomLayer tomLayer);

    @Deprecated
    TomLayer getTOMLayer();

    @Deprecated
    Acceptor getAcceptor();

    @Deprecated
    Proposer getProposer();

    void processOutOfContext(Consensus consensus);
}
