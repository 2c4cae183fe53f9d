package jallavex.tom.core;

import jallavex.clientsmanagement.ClientsManager;
import jallavex.communication.ServerCommunicationSystem;
import jallavex.consensus.Decision;
import jallavex.consensus.roles.Acceptor;
import jallavex.reconfiguration.ServerViewController;
import jallavex.state.management.StateManager;
import jallavex.state.replica.ReplicaState;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.RequestsTimer;
import jallavex.tom.util.BatchBuilder;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SignedObject;

/**
 * Total order layer of a replica: it orders the client requests via consensus and gives access to
 * the components taking part in it.
 */
public interface TomLayer {

    ReplicaState getReplicaState();

    ExecutionManager getExecutionManager();

    ClientsManager getClientsManager();

    ServerViewController getViewController();

    ServerViewController getScenery();

    RequestsTimer getRequestsTimer();

    Acceptor getAcceptor();

    BatchBuilder getBatchBuilder();

    MessageDigest getHashAlgorithm();

    byte[] computeHash(byte[] data);

    SignedObject sign(Serializable object);

    boolean verifySignature(SignedObject signedObj, int sender);

    ServerCommunicationSystem getCommunication();

    /**
     * Signals this replica that it became the leader.
     */
    void imAmTheLeader();

    /**
     * Consensus instances executed last and currently.
     */
    void setLastExec(int lastConsensusInstance);

    int getLastExec();

    void setInExec(int consensusToExecuteNext);

    int getInExec();

    void setNoExec();

    /**
     * Creates the value to propose for the given decision.
     */
    byte[] createPropose(Decision dec);

    void decided(Decision decision);

    void proposed(Decision dec);

    /**
     * Returns the requests of a proposed value, or null if it is not valid.
     */
    TOMMessage[] checkProposedValue(byte[] proposedValue, boolean addToClientManager);

    void forwardRequestToLeader(TOMMessage request);

    boolean isRetrievingState();

    boolean isChangingLeader();

    void processOutOfContext();

    StateManager getStateManager();

    StateManager getFlexibleStateManager();

    Synchronizer getSynchronizer();

    DeliveryThread getDeliveryThread();

    void shutdown();

    void finish();

}
