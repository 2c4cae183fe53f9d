/*
 * Combines every role that a replica's ordering layer plays into one type: message and request
 * handling, consensus execution, decision and optimization handling, and the triggers and
 * receivers for instance, state, group and replica-transition synchronization. It adds start,
 * reinitialize and a debug shutdown thread, and it is Closeable.
 */
package jallavex.tom.flex;

import jallavex.communication.FlexibleMessageHandler;
import jallavex.communication.client.RequestReceiver;
import jallavex.communication.client.ServiceMessageHandler;
import jallavex.consensus.DecisionHandler;
import jallavex.consensus.execution.ConsensusExecution;
import jallavex.optimization.OptimizationMessageHandler;
import jallavex.state.StateSynchronizationTrigger;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.synchronization.ConsensusInstanceSynchronizationReceiver;
import jallavex.synchronization.ConsensusInstanceSynchronizationTrigger;
import jallavex.synchronization.GroupSynchronizationReceiver;
import jallavex.synchronization.GroupSynchronizationTrigger;
import jallavex.tom.util.PrintDebugInfoOnShutdownThread;
import jallavex.transition.ReplicaTransitionReceiver;
import jallavex.transition.ReplicaTransitionTrigger;

import java.io.Closeable;

public interface TotalOrderMulticast
        extends FlexibleMessageHandler,
                ServiceMessageHandler,
                RequestReceiver, ConsensusExecution,
                ConsensusInstanceSynchronizationTrigger,
                ConsensusInstanceSynchronizationReceiver,
                StateSynchronizationTrigger, CheckpointReceiver,
                GroupSynchronizationTrigger,
                GroupSynchronizationReceiver,
                ReplicaTransitionTrigger,
                ReplicaTransitionReceiver,
                OptimizationMessageHandler,
                DecisionHandler,
                Closeable {

    /**
     * May be null, as in the logging implementation, so callers must check before using it.
     */
    PrintDebugInfoOnShutdownThread getShutdownThread();

    void start();

    void reinitialize();

}
