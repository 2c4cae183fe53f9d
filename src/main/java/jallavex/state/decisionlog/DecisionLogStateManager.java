/*
 * Runs state management for replicas that recover from a decision log. For each request it creates
 * a state transfer whose data source is either a fixed seeder node or all other replicas of the
 * current view. It reads the replica state out of transfer responses and appends each decided
 * batch to the decision log storage.
 */
package jallavex.state.decisionlog;

import jallavex.UncheckedJallaVexException;
import jallavex.authentication.Digester;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.execution.ConsensusExecution;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.server.DecisionLogRecoverable;
import jallavex.state.DecisionVerifier;
import jallavex.state.StateSynchronizationReceiver;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.management.AbstractStateManager;
import jallavex.state.management.StateManager;
import jallavex.state.message.StateTransferResponse;
import jallavex.state.replica.OptimizedReplicaState;
import jallavex.state.transfer.NoPartitioning;
import jallavex.state.transfer.SingleSeederDataTransfer;
import jallavex.synchronization.ConsensusInstanceSynchronizationReceiver;

import java.security.NoSuchAlgorithmException;

public class DecisionLogStateManager
        extends AbstractStateManager<OptimizedReplicaState, DecisionLogState, DecisionLogStorage, DecisionLogRecoverable>
        implements StateManager {

    /**
     * Built from the hash algorithm and provider named in the security configuration.
     */
    protected final Digester digester;
    /**
     * Optional fixed source of state data. Null means data is requested from the other replicas of
     * the current view.
     */
    protected final NodeIdentifier seeder;

    public DecisionLogStateManager(ReplicaGroupManager groupManager, FlexibleServerCommunicationSystem communication,
                                   StateSynchronizationReceiver<OptimizedReplicaState, DecisionLogState> stateSynchronizationReceiver,
                                   CheckpointReceiver checkpointReceiver,
                                   ConsensusInstanceSynchronizationReceiver instanceSynchronizationReceiver,
                                   ConsensusExecution consensusExecution, DecisionLogStorage storage, DecisionLogRecoverable recoverable) {
        // Public construction always passes a null seeder, so state data comes from the other
        // replicas.
        this(groupManager, communication, stateSynchronizationReceiver, checkpointReceiver, instanceSynchronizationReceiver, consensusExecution, storage, recoverable, null);
    }

    DecisionLogStateManager(ReplicaGroupManager groupManager, FlexibleServerCommunicationSystem communication,
                            StateSynchronizationReceiver<OptimizedReplicaState, DecisionLogState> stateSynchronizationReceiver,
                            CheckpointReceiver checkpointReceiver,
                            ConsensusInstanceSynchronizationReceiver instanceSynchronizationReceiver,
                            ConsensusExecution consensusExecution, DecisionLogStorage storage, DecisionLogRecoverable recoverable,
                            NodeIdentifier seeder) {
        // The base is always given a NoPartitioning instance here.
        super(groupManager, communication, stateSynchronizationReceiver, checkpointReceiver,
                instanceSynchronizationReceiver, consensusExecution, storage, recoverable, new NoPartitioning());
        this.seeder = seeder;
        // An unknown hash algorithm or provider makes construction fail with an unchecked
        // exception instead of leaving the final digester unset.
        try {
            this.digester = new Digester(groupManager.getConfiguration().getSecurityConfiguration().getHashAlgorithm(),
                    groupManager.getConfiguration().getSecurityConfiguration().getHashAlgorithmProvider());
        } catch (NoSuchAlgorithmException cause) {
            throw new UncheckedJallaVexException("Could not initialize state manager", cause);
        }
    }

    @Override
    protected DecisionLogStateTransfer createStateTransfer(int requestedConsensusInstance,
                                                              boolean onlyServiceState,
                                                              int replicaStateQuorumSize,
                                                              int stateDataQuorumSize) {
        // Both branches build the same transfer with a DecisionVerifier and differ only in the
        // data source: the single seeder, or the view's other replicas. The equality quorum of the
        // current view's fault tolerance is passed in both cases.
        if (this.seeder != null) {
            return new DecisionLogStateTransfer(requestedConsensusInstance, this.self, onlyServiceState, replicaStateQuorumSize, stateDataQuorumSize,
                    new DecisionVerifier(this.groupManager),
                    new SingleSeederDataTransfer(this.self, this.seeder,
                            this.groupManager.getCurrentView().getFaultTolerance().getEqualityQuorum()));
        } else {
            return new DecisionLogStateTransfer(requestedConsensusInstance, this.self, onlyServiceState, replicaStateQuorumSize, stateDataQuorumSize,
                    new DecisionVerifier(this.groupManager),
                    new SingleSeederDataTransfer(this.self, this.groupManager.getCurrentView().getOthers(),
                            this.groupManager.getCurrentView().getFaultTolerance().getEqualityQuorum()));
        }
    }

    @Override
    protected OptimizedReplicaState getReplicaStateFromResponse(StateTransferResponse response) {
        // A response whose replica state is not an OptimizedReplicaState fails here with a
        // ClassCastException.
        return (OptimizedReplicaState) response.getReplicaState();
    }

    @Override
    public void onBatchDecided(int consensusInstance, FlexibleDecision decision) {
        // Only the decision is passed to storage; the consensus instance argument is not used.
        this.storage.addDecision(decision);
    }
}
