/*
 * Contract for a consensus execution listener that can rebuild its service state from transferred
 * state and can build its own state manager. The type parameters tie recoverState's state argument
 * to the same S that the synchronization receiver passed to createStateManager handles.
 */
package jallavex.server;

import jallavex.clientsmanagement.ClientsManager;
import jallavex.communication.FlexibleServerCommunicationSystem;
import jallavex.consensus.ConsensusExecutionListener;
import jallavex.consensus.execution.ConsensusExecution;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.state.OptimizationStateProvider;
import jallavex.service.InternalMessageHandler;
import jallavex.state.ServiceState;
import jallavex.state.StateSynchronizationReceiver;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.management.StateManager;
import jallavex.state.replica.ReplicaState;
import jallavex.synchronization.ConsensusInstanceSynchronizationReceiver;

public interface FlexRecoverable<R extends ReplicaState, S extends ServiceState> extends ConsensusExecutionListener {

    /**
     * The group manager, internal handler and clients manager are passed in so that replay can
     * rebuild data and update client bookkeeping.
     */
    void recoverState(S logState, ReplicaGroupManager groupManager, InternalMessageHandler internalMessageHandler, ClientsManager clientsManager);

    /**
     * DecisionLogRecoverable also stores the returned manager, which its batch delivery later
     * uses.
     */
    StateManager createStateManager(ReplicaGroupManager groupManager, FlexibleServerCommunicationSystem communicationSystem, OptimizationStateProvider optimizationStateProvider, StateSynchronizationReceiver<R, S> stateSynchronizationReceiver, CheckpointReceiver checkpointReceiver, ConsensusInstanceSynchronizationReceiver instanceSynchronizationReceiver, ConsensusExecution consensusExecution);
    
}
