/*
 * Fills the StateManager role for a standby replica without taking part in state management. Each
 * consensus, message and lifecycle callback can only write a log line and changes no state. The
 * two query methods return fixed answers: no retrieval in progress, and -2 as the last stored
 * consensus instance. Because no field changes after construction, calls may come in any order and
 * any number of times.
 */
package jallavex.state.management;

import jallavex.consensus.FlexibleDecision;
import jallavex.identity.NodeIdentifier;
import jallavex.state.message.StateManagementMessage;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dummy implementation for {@link StateManager} interface to be used in replicas in standby mode, which
 * should not participate in any state management activity.
 */
public class StandbyStateManager implements StateManager {

    protected final Logger logger;
    protected final NodeIdentifier self;

    public StandbyStateManager(final NodeIdentifier self) {
        this.self = self;
        // Appending the node identifier to the class name gives each node its own logger name.
        this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + self.getIdentifier());
    }

    @Override
    public void start() {
        // Nothing happens here besides the log line, which is written only when debug is enabled.
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} starts!", this.self);
        }
    }

    @Override
    public void synchronizeConsensusInstance() {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does synchronize replica state!", this.self);
        }
    }

    @Override
    public void onBatchDecided(final int consensusInstance, final FlexibleDecision decision) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does not nothing on decision {} in instance {}.",
                    this.self,
                    decision,
                    consensusInstance);
        }
    }

    @Override
    public void handleMessage(final StateManagementMessage message) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does not handle message: {}", this.self, message);
        }
    }

    @Override
    public void requestState(final int maxConsensusInstance) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does analyze state in consensus!",
                    this.self,
                    maxConsensusInstance);
        }
    }

    @Override
    public void requestServiceState(final int lastConsensusIntance) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does synchronize request service " +
                            "state for consensus!",
                    this.self,
                    lastConsensusIntance);
        }
    }

    @Override
    public boolean isRetrievingState() {
        // Always false, so callers never see a state transfer in progress on a standby replica.
        return false;
    }

    @Override
    public void sendInstanceSynchronizationRequest(final int synchronizationInstance) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does not nothing on send instance synchronization request {}.",
                    this.self,
                    synchronizationInstance);
        }
    }

    @Override
    public void close() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} closes!", this.self);
        }

    }

    @Override
    public int getLastStoredConsensusInstance() {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} returns last stored consensus instance {}!",
                    this.self, -2);
        }
        // A fixed -2, the same number ConsensusInstanceSynchronization holds before it finishes.
        return -2;
    }

    @Override
    public void onBatchProposed(int consensusInstance, byte[] batch, byte[] batchHash, TOMMessage[] proposals) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does not nothing on proposed batch in instance.", this.self,
                    consensusInstance);
        }
    }

    @Override
    public void onBatchDelivered(int consensusInstance, byte[][] commands, MessageContext[] commandMsgCtxs) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does not nothing on delivered batch in instance.", this.self,
                    consensusInstance);
        }
    }

    @Override
    public void onBatchExecuted(int consensusInstance, byte[][] commands, MessageContext[] context, byte[][] results) {
        if (logger.isDebugEnabled()) {
            logger.warn("Standby state manger on {} does not nothing on executed batch in instance.", this.self,
                    consensusInstance);
        }
    }
}
