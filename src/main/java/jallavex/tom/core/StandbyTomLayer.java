/*
 * Total order multicast layer for a replica in standby, which takes no part in ordering. Accessors
 * for consensus machinery, clients, group view, cryptography and communication throw
 * IllegalStateException. Notifications such as decisions, proposals, leader signals and client
 * requests are accepted and dropped, logging only when debug logging is enabled. Some queries
 * return fixed answers: -2 for the last and current consensus, empty arrays for proposals, and
 * false for state retrieval and leader change. The requests timer and synchronizer are created
 * here from the node identity, and the state manager is the one passed in.
 */
package jallavex.tom.core;

import jallavex.clientsmanagement.ClientsManager;
import jallavex.communication.ServerCommunicationSystem;
import jallavex.communication.client.RequestReceiver;
import jallavex.consensus.Decision;
import jallavex.consensus.roles.Acceptor;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.state.management.StandbyStateManager;
import jallavex.state.replica.ReplicaState;
import jallavex.state.management.StateManager;
import jallavex.synchronization.StandbySynchronizer;
import jallavex.tom.ServiceReplica;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.RequestsTimer;
import jallavex.tom.leaderchange.StandbyRequestsTimer;
import jallavex.tom.util.BatchBuilder;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.SignedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandbyTomLayer extends Thread implements RequestReceiver, TomLayer {

    protected final Logger logger;

    /** Receiver of the ordered messages */
    protected final ServiceReplica serviceReplica;

    /** Thread which manages the state transfer */
    protected final StandbyStateManager standbyStateManager;

    protected final NodeIdentifier self;
    public final ReplicaGroupManager groupManager;

    protected final RequestsTimer requestsTimer;
    protected Synchronizer synchronizer;

    public StandbyTomLayer(ServiceReplica serviceReplica,
                           ReplicaGroupManager groupManager,
                           StandbyStateManager standbyStateManager) {
        // The thread name includes the node identifier so each node's thread can be told apart.
        super("StandbyTotalOrderMulticast" + groupManager.getNodeIdentifier());
        this.self = groupManager.getNodeIdentifier();
        this.groupManager = groupManager;
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());

        this.serviceReplica = serviceReplica;
        this.standbyStateManager = standbyStateManager;
        // Both are built from the node identity alone; getRequestsTimer and getSynchronizer return
        // these instead of throwing, so code that reaches timers or synchronization gets an object
        // rather than an exception.
        this.requestsTimer = new StandbyRequestsTimer(self);
        this.synchronizer = new StandbySynchronizer(self);

    }

    @Override
    public ReplicaState getReplicaState() {
        // Throws instead of returning null, so misuse in standby shows at the call site rather
        // than as a later NullPointerException.
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public ExecutionManager getExecutionManager() {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public ClientsManager getClientsManager() {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public ReplicaGroupManager getViewController() {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public ReplicaGroupManager getScenery() {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public RequestsTimer getRequestsTimer() {
        return requestsTimer;
    }

    @Override
    public Acceptor getAcceptor() {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public BatchBuilder getBatchBuilder() {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public MessageDigest getHashAlgorithm() {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public final byte[] computeHash(byte[] data) {
        // Declared final, so a subclass cannot restore hashing on a standby layer.
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public SignedObject sign(Serializable objectToSign) {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public boolean verifySignature(SignedObject signedObj, int sender) {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public ServerCommunicationSystem getCommunication() {
        throw new IllegalStateException("Replica is in standby!");
    }

    /**
     * The leader signal is ignored; the guard builds the log message only when debug is enabled.
     */
    @Override
    public void imAmTheLeader() {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} ignores leader signal!", self);
        }
    }

    @Override
    public void setLastExec(int lastConsensusInstance) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} ignores setting consensus {} as the last executed!",
                self, lastConsensusInstance);
        }
    }

    @Override
    public int getLastExec() {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} is not executing anything!", self);
        }

        // Returns the fixed value -2, the same as getInExec, rather than a real consensus id.
        return -2;
    }

    /**
     * Unlike setLastExec, which is ignored, setting the consensus in execution throws.
     */
    @Override
    public void setInExec(int consensusToExecuteNext) {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public int getInExec() {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} is not executing anything!", self);
        }

        return -2;
    }

    @Override
    public void requestReceived(TOMMessage message) {
        if (logger.isDebugEnabled()) {
            // The request is dropped without reply or forwarding; its sender, sequence and session
            // are read only when debug logging is enabled.
            logger.warn("Replica {} discarded message {} from client {} with sequence number {} for session {},  as it is in standby.",
                self, message, message.getSender(), message.getSequence(), message.getSession());
        }
    }

    @Override
    public byte[] createPropose(Decision dec) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} cannot create proposal for {} and returns empty bytes!", self, dec);
        }

        // Returns a zero-length array rather than null.
        return new byte[0];
    }

    @Override
    public void decided(Decision decision) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} does not nothing with the decided value {}!", self, decision);
        }
    }

    @Override
    public void proposed(Decision dec) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} does not nothing with the proposed value {}!", self, dec);
        }
    }

    @Override
    public TOMMessage[] checkProposedValue(byte[] proposedValue, boolean addToClientManager) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} does not check the proposed value and return an empty array!", self);
        }

        // Empty array: no requests are extracted from the proposed value, and addToClientManager
        // is ignored.
        return new TOMMessage[0];
    }

    @Override
    public void forwardRequestToLeader(TOMMessage request) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby total order multicast on {} does not forward reuqest {} to the leader!", self, request);
        }
    }

    @Override
    public boolean isRetrievingState() {
        // Constant false here and in isChangingLeader: a standby layer never reports state
        // retrieval or a leader change in progress.
        return false;
    }

    @Override
    public boolean isChangingLeader() {
        return false;
    }

    @Override
    public void setNoExec() {
        // Throws, while processOutOfContext, shutdown and finish below are empty no-ops.
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public void processOutOfContext() { }

    @Override
    public StateManager getStateManager() {
        // Throws UnsupportedOperationException, unlike the IllegalStateException used elsewhere;
        // the standby state manager is reached through getFlexibleStateManager instead.
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Synchronizer getSynchronizer() {
        return synchronizer;
    }

    @Override
    public DeliveryThread getDeliveryThread() {
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public void shutdown() { }

    @Override
    public void finish() { }

    @Override
    public jallavex.state.management.StateManager getFlexibleStateManager() {
        // Returns the manager passed to the constructor, typed as the general StateManager.
        return standbyStateManager;
    }

}
