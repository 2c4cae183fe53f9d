/*
 * Operations a wrapped service supplies to the adapter: its node identity, snapshot install and
 * creation, and ordered, unordered and speculative execution.
 */
package jallavex.server;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.MessageContext;

public interface DecisionLogRecoverableAdaptee {

    NodeIdentifier getSelf();

    void installSnapshot(byte[] snapshot);

    byte[] createSnapshot();

    byte[][] serviceExecuteBatch(int consensusId, byte[][] commands, MessageContext[] msgCtxs);

    byte[] serviceExecuteUnordered(byte[] command, MessageContext msgCtx);

    void serviceExecuteBatchSpeculatively(int cid, byte[] digest, byte[][] commands);

}
