/*
 * Runs ordered commands through the same consensus-id slicing as BaseFlexRecoverable, but as a
 * BatchExecutable. Here each slice is first reported to the state manager through onBatchDelivered
 * and only then handed to serviceExecuteBatch. Because of this, the state manager sees every slice
 * even when noop suppresses execution. The stateManager field is not assigned in this class and
 * must be set by a subclass before the first batch arrives.
 */
package jallavex.server;

import jallavex.identity.NodeIdentifier;
import jallavex.state.ServiceState;
import jallavex.state.management.StateManager;
import jallavex.state.replica.ReplicaState;
import jallavex.tom.MessageContext;
import jallavex.tom.server.BatchExecutable;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OptimisticRecoverable<R extends ReplicaState, S extends ServiceState> implements FlexRecoverable<R,S>, BatchExecutable {

    protected final Logger logger;
    protected final NodeIdentifier self;
    /**
     * This field is dereferenced on every executed slice, through onBatchDelivered, so it must be
     * non-null before the first executeBatch call.
     */
    protected StateManager stateManager;

    public OptimisticRecoverable(NodeIdentifier self) {
        this.self = self;
        // Logger names combine the canonical class name and the node identifier with no separator.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
    }

    protected String logIdentity() {
        return String.format("%s#%d", getClass().getSimpleName(), this.self.getIdentifier());
    }

    /**
     * Executes the given ordered commands, split into one batch per consensus instance.
     *
     * @param commands The commands' contents
     * @param msgCtxs  The message contexts of the commands
     */
    @Override
    public byte[][] executeBatch(byte[][] commands, MessageContext[] msgCtxs) {
        return executeBatch(commands, msgCtxs, false);
    }

    /**
     * Executes an un-ordered command and returns a
     * reply to the client.
     *
     * @param command   The command's content
     * @param msgCtx    The message context of the command
     */
    @Override
    public byte[] executeUnordered(byte[] command, MessageContext msgCtx) {
        return serviceExecuteUnordered(command, msgCtx);
    }

    /**
     * The arrays must be sorted by consensus id and index-aligned. Example: ids [7,8,8] run [0,1)
     * as instance 7 when j=1, then [1,3) as instance 8 when j reaches the end. No contexts means
     * an empty result and no delivery.
     */
    protected byte[][] executeBatch(byte[][] commands, MessageContext[] messageContexts, boolean noop) {
        if (messageContexts.length < 1) {
            return new byte[0][];
        }
        byte[][] replies = new byte[messageContexts.length][];
        int currentConsensusId = messageContexts[0].getConsensusId();
        int i = 0;
        // The extra iteration at j equal to the length flushes the last slice.
        for (int j = 0; j <= messageContexts.length; j++) {
            if (j == messageContexts.length) {
                executeSingleBatchAndMergeReplies(commands, messageContexts, i, j, currentConsensusId, replies, noop);
            } else if (messageContexts[j].getConsensusId() > currentConsensusId) {
                executeSingleBatchAndMergeReplies(commands, messageContexts, i, j, currentConsensusId, replies, noop);
                currentConsensusId = messageContexts[j].getConsensusId();
                i = j;
            }
        }
        return replies;
    }

    /**
     * Overload for subclasses that always executes, because noop is false.
     */
    protected void executeSingleBatchAndMergeReplies(byte[][] commands, MessageContext[] messageContexts,
                                                     int beginInclusive, int endExclusive, int consensusId, byte[][] replies) {
        executeSingleBatchAndMergeReplies(commands, messageContexts, beginInclusive, endExclusive, consensusId, replies, false);
    }

    private void executeSingleBatchAndMergeReplies(byte[][] commands, MessageContext[] messageContexts,
                                                   int beginInclusive, int endExclusive, int consensusId, byte[][] replies,
                                                   boolean noop) {
        byte[][] batchExecutionReplies = executeSingleBatch(consensusId,
                Arrays.copyOfRange(commands, beginInclusive, endExclusive),
                Arrays.copyOfRange(messageContexts, beginInclusive, endExclusive), noop);
        // Replies are copied back at the slice offset; a hook that returns too many replies makes
        // arraycopy throw or overwrite the next slice.
        System.arraycopy(batchExecutionReplies, 0, replies, beginInclusive, batchExecutionReplies.length);
    }

    protected byte[][] executeSingleBatch(int consensusId, byte[][] commands, MessageContext[] messageContexts, boolean noop) {
        // Delivery happens before execution and regardless of noop, so the state manager is
        // updated even when the service is skipped.
        onBatchDelivered(consensusId, commands, messageContexts);
        byte[][] replies = new byte[commands.length][];
        logger.debug("Executing {} commands for consensus#{}.", messageContexts.length, consensusId);
        if (!noop) {
            replies = serviceExecuteBatch(consensusId, commands, messageContexts);
        }
        return replies;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBatchDelivered(int consensusInstance, byte[][] commands, MessageContext[] messageContexts) {
        logger.debug("Updating state for consensus#{}.", consensusInstance);
        stateManager.onBatchDelivered(consensusInstance, commands, messageContexts);
    }

    public abstract void serviceDeliverBatch(int consensusId, byte[][] commands, MessageContext[] messageContexts);

    /**
     * Must return one reply per command, in order, because the replies are copied back by index.
     */
    public abstract byte[][] serviceExecuteBatch(int consensusId, byte[][] commands, MessageContext[] messageContexts);

    public abstract byte[] serviceExecuteUnordered(byte[] command, MessageContext msgCtx);
}
