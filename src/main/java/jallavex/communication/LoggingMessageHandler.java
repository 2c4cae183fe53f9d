/*
 * Message handler that only logs each call, naming the concrete class, without acting on the
 * message.
 */
package jallavex.communication;

import jallavex.identity.NodeIdentifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingMessageHandler implements FlexibleMessageHandler {

    protected final Logger logger;
    protected final NodeIdentifier self;

    public LoggingMessageHandler(NodeIdentifier self) {
        this.self = self;
        // The node identifier is appended to the logger name, so each node's handler logs under
        // its own logger.
        logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
    }

    @Override
    public void handleSystemMessage(SystemMessage message) {
        logger.info("{}.handleMessage({})", getClass().getSimpleName(), message);
    }

    @Override
    public void processOutOfContext() {
        logger.info("{}.processOutOfContext()", getClass().getSimpleName());
    }
}
