/*
 * Records every operation of the total-order multicast contract in the log and performs no
 * ordering. Query methods return fixed values (-1, null or false), and each log line shows that
 * returned value after "::". Only the two message handlers check the inherited running flag and
 * apply the inherited message delay before logging. The class keeps no state of its own, so the
 * order in which its methods are called does not matter.
 */
package jallavex.tom.flex;

import jallavex.communication.SystemMessage;
import jallavex.consensus.Consensus;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.action.group.ReplicaTransitionCallback;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.state.checkpoint.Checkpoint;
import jallavex.state.management.ConsensusInstanceSynchronization;
import jallavex.synchronization.GroupSynchronization;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.util.PrintDebugInfoOnShutdownThread;
import jallavex.transition.ReplicaTransition;

import java.util.Arrays;
import java.util.List;

public class LoggingTotalOrderMulticast extends AbstractTotalOrderMulticast {

    public LoggingTotalOrderMulticast(ReplicaGroupManager groupManager) {
        super(groupManager);
        logger.info("Created {} on {}.", getClass().getSimpleName(), self);
    }

    @Override
    public void reinitialize() {
        logger.info("{}.reinitialize()::void", getClass().getSimpleName());
    }

    @Override
    public void handleSystemMessage(SystemMessage message) {
        // A stopped instance drops the message here, before the delay, so rejected messages cost
        // no waiting time.
        if (!isRunning.get()) {
            logger.warn("{} is not running, dropping system message: {}", getClass().getSimpleName(), message);
            return;
        }
        // The delay applies only to messages accepted while running, and it runs before the
        // receipt is logged.
        delaySystemMessage();

        logger.info("Received system message: {}", message);
    }

    @Override
    public void processOutOfContext() {
        logger.info("{}.processOutOfContext()", getClass().getSimpleName());
    }

    @Override
    public void handleServiceMessage(TOMMessage message) {
        if (!isRunning.get()) {
            logger.warn("{} is not running, dropping service message: {}", getClass().getSimpleName(), message);
            return;
        }
        delayServiceMessage();

        logger.info("Received service message: {}", message);
    }

    @Override
    public int getCurrentlyExecutingConsensusInstance() {
        logger.info("{}.getCurrentlyExecutingConsensusInstance()::-1", getClass().getSimpleName());
        // No instance ever executes here, so the fixed -1 stands for no instance, both here and
        // for the last decided instance below.
        return -1;
    }

    @Override
    public int getLastDecidedConsensusInstance() {
        logger.info("{}.getLastDecidedConsensusInstance()::-1", getClass().getSimpleName());
        return -1;
    }

    @Override
    public Consensus getConsensus(int consensusInstance) {
        logger.info("{}.getConsensus()::null", getClass().getSimpleName());
        // Returns null for every instance number, so a caller that dereferences the result must
        // handle null.
        return null;
    }

    @Override
    public boolean isConsensusExecutionRunning() {
        logger.info("{}.isConsensusExecutionRunning()::false", getClass().getSimpleName());
        return false;
    }

    @Override
    public void forwardTimedOutMessage(TOMMessage timedOutMessage) {
        logger.info("{}.forwardTimedOutMessage({})", getClass().getSimpleName(), timedOutMessage);
    }

    @Override
    public void requestSynchronization(List<TOMMessage> timedOutMessages) {
        // Arrays.toString over toArray renders the list contents; a null list throws
        // NullPointerException at the toArray call.
        logger.info("{}.requestSynchronization({})", getClass().getSimpleName(), Arrays.toString(timedOutMessages.toArray()));
    }

    @Override
    public void requestState(int consensusInstance) {
        logger.info("{}.requestState({})", getClass().getSimpleName(), consensusInstance);
    }

    @Override
    public void synchronizeReplicaState() {
        logger.info("{}.processOutOfContext()", getClass().getSimpleName());
    }

    @Override
    public void requestServiceState(int consensusInstance) {
        logger.info("{}.requestServiceState({})", getClass().getSimpleName(), consensusInstance);
    }

    @Override
    public void onCheckpointCreated(Checkpoint checkpoint) {
        logger.info("{}.onCheckpointCreated({})", getClass().getSimpleName(), checkpoint);
    }

    @Override
    public void handleOptimizationMessages(int consensusInstance, List<OptimizationMessage> optimizationMessages) {
        // The consensus instance and the messages are only logged; none of them reaches any
        // handler.
        logger.info("{}.handleOptimizationMessages({}, {})", getClass().getSimpleName(), consensusInstance, Arrays.toString(optimizationMessages.toArray()));
    }

    @Override
    public void handleDecision(FlexibleDecision decision, boolean fromConsensus) {
        // The decision is only logged; nothing is executed and no reply is produced.
        logger.info("{}.handleDecision({}, {})", getClass().getSimpleName(), decision, fromConsensus);
    }

    @Override
    public void handleProposal(int consensunInstance, Proposal proposal, boolean fromConsensus) {
        logger.info("{}.handleProposal({})", getClass().getSimpleName(), proposal);
    }

    @Override
    public PrintDebugInfoOnShutdownThread getShutdownThread() {
        logger.info("{}.getShutdownThread()::null", getClass().getSimpleName());
        // No shutdown thread exists, so callers get null and must not start or register it.
        return null;
    }

    @Override
    public boolean initiateGroupSynchronization(GroupSynchronization groupSynchronization) {
        // Returning false reports that no group synchronization was started; nothing else changes,
        // so the matching finish call that follows has nothing to end.
        logger.info("{}.initiateGroupSynchronization({})::false", getClass().getSimpleName(), groupSynchronization);
        return false;
    }

    @Override
    public void finishGroupSynchronization(GroupSynchronization groupSynchronization) {
        logger.info("{}.finishGroupSynchronization({})", getClass().getSimpleName(), groupSynchronization);
    }

    @Override
    public boolean isGroupSynchronizationOngoing() {
        logger.info("{}.isGroupSynchronizationOngoing()::false", getClass().getSimpleName());
        return false;
    }

    @Override
    public boolean isStateSynchronizationOngoing() {
        logger.info("{}.isStateSynchronizationOngoing()::false", getClass().getSimpleName());
        return false;
    }

    @Override
    public boolean initiateConsensusInstanceSynchronization(ConsensusInstanceSynchronization consensusInstanceSynchronization) {
        // As with group synchronization, false means nothing was started and no state changes.
        logger.info("{}.initiateConsensusInstanceSynchronization({})::false", getClass().getSimpleName(),
                    consensusInstanceSynchronization);
        return false;
    }

    @Override
    public void finishConsensusInstanceSynchronization(ConsensusInstanceSynchronization consensusInstanceSynchronization) {
        logger.info("{}.finishConsensusInstanceSynchronization({})", getClass().getSimpleName(),
                consensusInstanceSynchronization);
    }

    @Override
    public void requestConsensusInstanceSynchronization() {
        logger.info("{}.requestConsensusInstanceSynchronization()", getClass().getSimpleName());
    }

    @Override
    public boolean isConsensusInstanceSynchronizationOngoing() {
        logger.info("{}.isConsensusInstanceSynchronizationOngoing()::false", getClass().getSimpleName());
        return false;
    }

    @Override
    public void requestReplicaTransition(int optimizationIteration, int consensusInstance,
                                         ReplicaTransitionCallback callback) {
        // The callback is neither stored nor invoked, so a caller that waits for it to report
        // completion gets no notification from this class.
        logger.info("{}.requestReplicaTransition()", getClass().getSimpleName());
    }

    @Override
    public boolean isReplicaTransitionOngoing() {
        logger.info("{}.isReplicaTransitionOngoing()::false", getClass().getSimpleName());
        return false;
    }

    @Override
    public boolean initiateReplicaTransition(ReplicaTransition replicaTransition) {
        // False reports that no replica transition started, which matches
        // isReplicaTransitionOngoing always returning false.
        logger.info("{}.initiateReplicaTransition({})::false", getClass().getSimpleName(), replicaTransition);
        return false;
    }

    @Override
    public void finishReplicaTransition(ReplicaTransition replicaTransition) {
        logger.info("{}.finishReplicaTransition({})", getClass().getSimpleName(), replicaTransition);
    }


}
