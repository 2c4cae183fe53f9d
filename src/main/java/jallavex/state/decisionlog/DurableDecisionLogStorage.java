/*
 * Decision log storage built with exactly the same arguments as DecisionLogStorage; it declares no
 * methods or fields, so every behavior is inherited unchanged.
 */
package jallavex.state.decisionlog;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.state.OptimizationStateProvider;
import jallavex.state.checkpoint.CheckpointReceiver;

public class DurableDecisionLogStorage extends DecisionLogStorage {

    public DurableDecisionLogStorage(ReplicaGroupManager groupManager, CheckpointReceiver checkpointReceiver,
                                     OptimizationStateProvider optimizationStateProvider,
                                     DecisionLogSnapshotter snapshotter) {
        super(groupManager, checkpointReceiver, optimizationStateProvider, snapshotter);
    }
}
