/*
 * Implements every service hook with no application state: each hook writes an info log line and
 * returns empty results. This lets recovery and execution through DecisionLogRecoverable run
 * without a real service.
 */
package jallavex.server;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.MessageContext;
import jallavex.tom.util.ByteUtils;

public class LoggingDecisionLogRecoverable extends DecisionLogRecoverable {

    public LoggingDecisionLogRecoverable(NodeIdentifier self) {
        super(self);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installSnapshot(byte[] snapshot) {
        // The snapshot is only printed as Base64 and is otherwise discarded, so nothing is
        // restored.
        logger.info("{} installs snapshot {}.", logIdentity(), ByteUtils.encodeBase64(snapshot));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] createSnapshot() {
        logger.info("{} creates snapshot.", logIdentity());
        // Returns an empty snapshot, which installSnapshot later receives and only logs.
        return new byte[]{};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[][] serviceExecuteBatch(int consensusId, byte[][] commands, MessageContext[] msgCtxs) {
        logger.info("{} executes batch of {} requests in consensus instance {}.", logIdentity(), commands.length, consensusId);
        // Returns one empty, non-null reply per command, so the reply count matches what the base
        // class's positional merge expects.
        byte[][] result = new byte[commands.length][];
        for (int i = 0; i < commands.length; i++) {
            result[i] = new byte[]{};
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceExecuteBatchSpeculatively(int cid, byte[] digest, byte[][] commands) {
        logger.info("{} executes batch of {} requests speculatively in consensus instance {} (digest: {}).", logIdentity(),commands.length, cid, ByteUtils.encodeBase64(digest));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] serviceExecuteUnordered(byte[] command, MessageContext msgCtx) {
        // The request is identified by operation id, sequence and session, in that order.
        logger.info("{} executes request {}/{}/{} of sender {}in consensus instance {}.", logIdentity(), msgCtx.getOperationId(), msgCtx.getSequence(), msgCtx.getSession(), msgCtx.getSender(), msgCtx.getConsensusId());
        return new byte[]{};
    }
}
