/*
 * Stands in for the synchronizer while a replica is in standby: asking for the leader-change
 * manager fails with IllegalStateException, and the other calls are accepted and dropped. Those
 * calls only write a log line, and only when debug logging is enabled. No state is kept besides
 * the node identity and its logger.
 */
package jallavex.synchronization;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.Synchronizer;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCManager;
import jallavex.tom.leaderchange.LCMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandbySynchronizer implements Synchronizer {

    protected final Logger logger;
    
    protected final NodeIdentifier self;

    public StandbySynchronizer(NodeIdentifier self) {
        this.self = self;
        // Appending the node identifier to the logger name gives each node its own logger, so
        // several replicas in one process can be told apart.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
    }

    @Override
    public LCManager getLCManager() {
        // Throws rather than returning null, so a caller that reaches for leader-change state in
        // standby fails at once.
        throw new IllegalStateException("Replica is in standby!");
    }

    @Override
    public void deliverTimedOutMessageAndStartSynchronization(List<TOMMessage> timedoutRequests) {
        if (logger.isDebugEnabled()) {
            logger.warn("{} {}.deliverTimedOutMessageAndStartSynchronization({} timedoutRequests)", self,
                getClass().getSimpleName(), timedoutRequests.size());
        }
    }

    @Override
    public void removeSTOPretransmissions(int regency) {
        if (logger.isDebugEnabled()) {
            logger.warn("{} {}.removeSTOPretransmissions({})", self,
                getClass().getSimpleName(), regency);
        }
    }

    @Override
    public void handleSynchronizationMessage(LCMessage msg) {
        if (logger.isDebugEnabled()) {
            logger.warn("{} {}.handleSynchronizationMessage({})", self,
                getClass().getSimpleName(), msg);
        }
    }

    @Override
    public void resumeLC() {
        if (logger.isDebugEnabled()) {
            logger.warn("{} {}.resumeLC()", self, getClass().getSimpleName());
        }
    }

}
