package jallavex.tom.server;

import jallavex.tom.MessageContext;

/**
 * Executes ordered commands in batches and un-ordered commands one by one.
 */
public interface BatchExecutable {

    /**
     * Implementations return one reply per command, at the same index.
     */
    byte[][] executeBatch(byte[][] commands, MessageContext[] msgCtxs);

    byte[] executeUnordered(byte[] command, MessageContext msgCtx);

}
