package jallavex.server;

import jallavex.tom.MessageContext;

/**
 * This interface describes a generic execution service in a BFT-SMaRt system.<br>
 * {@link #executeBatch(byte[][], MessageContext[])} and {@link #executeUnordered(byte[], MessageContext)}
 * provide the execution logic of the system.
 * Additionally the method {@link #executeSpeculatively(int, byte[], byte[][])}
 * executes a batch speculatively.
 *
 */
public interface FlexExecutable {

    /**
     * Implementations return one reply per command, at the same index.
     */
    byte[][] executeBatch(byte[][] commands, MessageContext[] msgCtxs);

    byte[] executeUnordered(byte[] command, MessageContext msgCtx);

    /**
     * Returns nothing, so speculative execution produces no reply.
     */
    void executeSpeculatively(int cid, byte[] digest, byte[][] commands);

}
