/*
 * Contract for receiving a batch of optimization messages together with the consensus instance
 * they belong to.
 */
package jallavex.optimization;

import jallavex.optimization.message.OptimizationMessage;

import java.util.List;

public interface OptimizationMessageHandler {

	public abstract void handleOptimizationMessages(final int consensusInstance,
			final List<OptimizationMessage> messages);
}
