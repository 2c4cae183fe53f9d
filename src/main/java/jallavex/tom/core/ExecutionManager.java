package jallavex.tom.core;

import jallavex.consensus.Consensus;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.roles.Acceptor;

import java.util.Queue;

/**
 * This class manages the consensus executions
 *
 */
public interface ExecutionManager {

    /**
     * Sets which replica is the current leader
     * @param leader ID of the replica which is the current leader
     */
    void setNewLeader(int leader);

    /**
     * Gets the replica which is the current leader
     * @return ID of the replica which is the current leader
     */
    int getCurrentLeader();

    /**
     * Set the TomLayer for this execution manager
     * @param tomLayer TomLayer to be set
     */
    void setTOMLayer(TomLayer tomLayer);

    /**
     * Get the TomLayer of this execution manager
     * @return The TomLayer of this execution manager
     */
    TomLayer getTOMLayer();

    /**
     * Get the acceptor of this execution manager
     * @return The acceptor of this execution manager
     */
    Acceptor getAcceptor();

    /**
     * Get the proposer of this execution manager
     * @return The proposer of this execution manager
     */
    jallavex.consensus.roles.Proposer getProposer();

    /**
     * Queries and control of held-back messages and the stopped condition.
     */
    boolean isStopped();

    boolean hasMsgs();

    Queue<ConsensusMessage> getStoppedMsgs();

    void clearStopped();

    void stop();

    void restart();

    boolean checkLimits(ConsensusMessage msg);

    /**
     * Consensus ids here share one id space with getConsensus and removeConsensus.
     */
    boolean receivedOutOfContextPropose(int consensusId);

    Consensus removeConsensus(int id);

    void removeOutOfContexts(int lastCID);

    Consensus getConsensus(int id);

    boolean isDecidable(int requestedConsensus);

    void processOutOfContextPropose(Consensus consensus);

    void processOutOfContext(Consensus consensus);

    void addOutOfContextMessage(ConsensusMessage msg);

}
