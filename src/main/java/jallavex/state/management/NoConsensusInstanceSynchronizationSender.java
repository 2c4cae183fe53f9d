/*
 * A sender that transmits nothing: each request is logged as a warning with the round number and
 * node, then dropped. The already-finished form of ConsensusInstanceSynchronization uses it,
 * because that form never runs a round.
 */
package jallavex.state.management;

import jallavex.identity.NodeIdentifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoConsensusInstanceSynchronizationSender implements ConsensusInstanceSynchronizationSender {
    protected final Logger logger;
    protected final NodeIdentifier self;

    public NoConsensusInstanceSynchronizationSender(final NodeIdentifier self) {
        this.self = self;
        this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + self.getIdentifier());
    }

    @Override
    public void sendInstanceSynchronizationRequest(final int synchronizationInstance) {
        // Warn level makes each dropped request visible without debug logging enabled.
        logger.warn("Dropping consensus instance synchronization request for interval {} on {} silently!",
                synchronizationInstance,
                this.self);
    }
}
