/*
 * Contract for sending optimization messages, sending a warm-up, and refreshing the connections
 * used for sending.
 */
package jallavex.optimization;

import jallavex.optimization.message.OptimizationMessage;

public interface OptimizationSender {

	public void send(OptimizationMessage optimizationMessage);

	public void sendWarmup();

	public void updateConnections();
}
