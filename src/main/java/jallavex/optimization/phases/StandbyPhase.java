/*
 * Idle phase that lasts for the configured monitoring offset. It sends a warmup in its first
 * iteration and otherwise relies on the base class. While it is the active, current phase, every
 * optimization message goes to the base handler; otherwise messages are dropped after the base
 * checks.
 */
package jallavex.optimization.phases;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.location.LocationOptimizer;
import jallavex.optimization.message.OptimizationMessage;

import java.util.List;

import provisioning.backend.ProvisioningBackend;

public class StandbyPhase extends AbstractOptimizationPhase<LocationOptimizationManager, LocationOptimizer, LocationOptimizationConfiguration> {

	protected final ProvisioningBackend backend;

	public StandbyPhase(ReplicaGroupManager groupManager,
			LocationOptimizationManager manager, LocationOptimizer optimizer,
			LocationOptimizationConfiguration configuration, int optimizationIteration,
			OptimizationSender sender,
			List<OptimizationMessage> pendingMessages, int startConsensusInstance,
			ProvisioningBackend backend) {
		// Unlike OffsetPhase, the duration is the plain monitoring offset, with no longer wait on
		// the first optimization iteration.
		super(groupManager, true, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages, startConsensusInstance, configuration.getMonitoringOffset());
		this.backend = backend;
	}

	@Override
	protected void onFirstIteration(int consensusInstance) {
		// Only execute 1st time
		sender.sendWarmup();
		// The warmup goes out before the base class handles the first iteration.
		super.onFirstIteration(consensusInstance);
	}

	@Override
	public void handleMessage(int consensusInstance, OptimizationMessage message) {
		checkMessage(consensusInstance, message);
		// Messages that arrive after this phase became inactive or was replaced are dropped.
		if (!this.active.get() || manager.getPhase() != this) {
			return;
		}
		// This phase has no message types of its own. While it is the current, active phase, every
		// message goes to the base class.
		switch (message.getType()) {
			default:
				super.handleMessage(consensusInstance, message);
				return;
		}
	}

}
