/*
 * Runs ordered commands by cutting the incoming arrays into one slice per consensus id, passing
 * each slice to the abstract serviceExecuteBatch and copying its replies back to the same
 * positions. Unordered and speculative requests go straight to their abstract service hooks. Of
 * the listener callbacks, only onBatchDelivered does work: it forwards to the shared stateManager
 * field. That field is never assigned in this class, so a subclass must set it before any batch is
 * delivered.
 */
package jallavex.server;

import jallavex.consensus.FlexibleDecision;
import jallavex.identity.NodeIdentifier;
import jallavex.state.ServiceState;
import jallavex.state.management.StateManager;
import jallavex.state.replica.ReplicaState;
import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFlexRecoverable<R extends ReplicaState, S extends ServiceState>
        implements FlexRecoverable<R, S>, FlexExecutable {

    /**
     * The logger name is the canonical class name with the node identifier appended, so each
     * replica logs under its own name.
     */
    protected final Logger logger;
    protected final NodeIdentifier self;
    /**
     * Subclasses assign this, for example in createStateManager; onBatchDelivered dereferences it
     * and fails if it is still null.
     */
    protected StateManager stateManager;

    public BaseFlexRecoverable(NodeIdentifier self) {
        this.self = self;
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
    }

    /**
     * Produces labels such as "LoggingDecisionLogRecoverable#3"; the %d conversion requires
     * getIdentifier to return an integral value, or String.format throws.
     */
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
     * The contexts must be sorted by consensus id, and commands must be index-aligned with them;
     * only an increase in id starts a new slice. Example: ids [5,5,6] make j=2 run slice [0,2) as
     * instance 5, then j=3 (the end) runs [2,3) as instance 6. An empty context array returns an
     * empty result without calling any hook.
     */
    protected byte[][] executeBatch(byte[][] commands, MessageContext[] messageContexts, boolean noop) {
        if (messageContexts.length < 1) {
            return new byte[0][];
        }
        byte[][] replies = new byte[messageContexts.length][];
        int currentConsensusId = messageContexts[0].getConsensusId();
        int i = 0;
        // The loop goes one step past the last index so that the final open slice is flushed
        // inside the same loop.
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
     * Protected entry point for subclasses; it always executes for real, because noop is false.
     */
    protected void executeSingleBatchAndMergeReplies(byte[][] commands, MessageContext[] messageContexts,
                                                     int beginInclusive, int endExclusive, int consensusId, byte[][] replies) {
        executeSingleBatchAndMergeReplies(commands, messageContexts, beginInclusive, endExclusive, consensusId, replies, false);
    }

    private void executeSingleBatchAndMergeReplies(byte[][] commands, MessageContext[] messageContexts,
                                                   int beginInclusive, int endExclusive, int consensusId, byte[][] replies,
                                                   boolean noop) {
        // The slices are copies, so the hook sees only the commands and contexts of one consensus
        // instance.
        byte[][] batchExecutionReplies = executeSingleBatch(consensusId,
                Arrays.copyOfRange(commands, beginInclusive, endExclusive),
                Arrays.copyOfRange(messageContexts, beginInclusive, endExclusive), noop);
        // Replies land at the slice's start offset. If the hook returns more replies than the
        // slice has commands, arraycopy throws or overwrites the next slice; if it returns fewer,
        // the remaining positions stay null.
        System.arraycopy(batchExecutionReplies, 0, replies, beginInclusive, batchExecutionReplies.length);
    }

    @Override
    public void executeSpeculatively(int cid, byte[] digest, byte[][] commands) {
        serviceExecuteBatchSpeculatively(cid, digest, commands);
    }

    /**
     * With noop set, the service is never called and the result is an array of nulls with one slot
     * per command. Unlike OptimisticRecoverable, this method does not call onBatchDelivered.
     */
    protected byte[][] executeSingleBatch(int consensusId, byte[][] commands, MessageContext[] messageContexts, boolean noop) {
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
    public void onBatchProposed(int consensusId, byte[] proposalData, byte[] proofData, TOMMessage[] requests) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBatchDecided(int consensusId, FlexibleDecision decision) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBatchDelivered(int consensusId, byte[][] commands, MessageContext[] messageContexts) {
        logger.debug("Updating state for consensus#{}.", consensusId);
        // The state manager is updated only through this callback, never from the execution path
        // above.
        stateManager.onBatchDelivered(consensusId, commands, messageContexts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBatchExecuted(int consensusId, byte[][] commands, MessageContext[] messageContexts, byte[][] replies) {

    }

    /**
     * Must return one reply per command in input order, because the replies are merged back by
     * position.
     */
    public abstract byte[][] serviceExecuteBatch(int consensusId, byte[][] commands, MessageContext[] messageContexts);

    public abstract void serviceExecuteBatchSpeculatively(int consensusId, byte[] digest, byte[][] commands);

    public abstract byte[] serviceExecuteUnordered(byte[] command, MessageContext msgCtx);


}
