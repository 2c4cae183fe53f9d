/*
 * Callback for a service to receive the internal requests and optimization messages collected for
 * consensus instance cid.
 */
package jallavex.service;

import jallavex.optimization.message.OptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;

import java.util.List;

public interface InternalMessageHandler {
	
	void handleInternalMessages(int cid, List<TOMMessage> vmRequests);
	
	void handleOptimizationMessages(int cid, List<OptimizationMessage> optimRequests);

}
