/*
 * Makes replicas wait before optimizing, for the monitoring offset, or ten times that on
 * optimization iteration 0. During the wait, each replica sends a single warmup, at a consensus
 * instance staggered by its identifier. For example, identifier 2 sends at the first instance
 * divisible by 3, and identifier 0 sends in its first iteration, because every instance is
 * divisible by 1.
 */
package jallavex.optimization.phases;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.optimization.OptimizationConfiguration;
import jallavex.optimization.OptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.AspectOptimizer;
import jallavex.optimization.message.OptimizationMessage;

import java.util.List;

public class OffsetPhase
		extends AbstractOptimizationPhase<OptimizationManager, AspectOptimizer, OptimizationConfiguration> {

	public OffsetPhase(ReplicaGroupManager groupManager, OptimizationManager manager, AspectOptimizer optimizer,
			OptimizationConfiguration configuration, int optimizationIteration, OptimizationSender sender,
			List<OptimizationMessage> pendingMessages, int startConsensusInstance) {
		// The first optimization iteration waits ten times the regular monitoring offset.
		super(groupManager, true, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
				startConsensusInstance, optimizationIteration == 0 ? configuration.getMonitoringOffset() * 10: configuration.getMonitoringOffset());
	}

	@Override
	protected void onFirstIteration(int consensusInstance) {
		super.onFirstIteration(consensusInstance);
	}

	/**
	 * Makes the warmup happen at most once per phase object; a new OffsetPhase starts at false
	 * again.
	 */
	boolean warmupSent = false;

	@Override
	public void onIteration(int consensusInstance) {
		super.onIteration(consensusInstance);
		if (!warmupSent && consensusInstance % (self.getIdentifier() + 1) == 0) {
			sender.sendWarmup();
			warmupSent = true;
		}
	}

}
