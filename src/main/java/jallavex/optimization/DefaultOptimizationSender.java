/*
 * Sends optimization messages to the replica group through an OptimizationProxy that it creates
 * lazily and registers itself with as the completion listener. sendWarmup and updateConnections
 * create the proxy on first use, while send uses serviceProxy directly and so relies on one of
 * them having run first. Completion, failure and reorder callbacks from the proxy are only logged.
 */
package jallavex.optimization;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.ClientAddress;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.flex.sender.InflightRequest;
import jallavex.tom.flex.sender.OptimizationProxy;
import jallavex.tom.flex.sender.ServiceRequestCompletionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOptimizationSender implements OptimizationSender, ServiceRequestCompletionListener {

	protected final Logger logger;
	protected final ReplicaGroupManager groupManager;
	protected final NodeIdentifier self;

	/**
	 * Null until connect runs; isConnected tests exactly this.
	 */
	protected OptimizationProxy serviceProxy;

	public DefaultOptimizationSender(ReplicaGroupManager groupManager) {
		this.logger = LoggerFactory.getLogger(getClass());
		this.groupManager = groupManager;
		this.self = groupManager.getNodeIdentifier();
	}

	protected boolean isConnected() {
		return serviceProxy != null;
	}

	/**
	 * The client address reuses this node's host from the current view; for node identifier 3 the
	 * port is 65000 + 3 + 1 = 65004, so each node gets its own port.
	 */
	protected void connect() {
		// The client port is derived from the node identifier, offset by 65000
		serviceProxy = new OptimizationProxy(self.getIdentifier(), groupManager.getConfiguration()
				.getStaticConfiguration().getConfigurationDirectory(),
				new ClientAddress(
						groupManager.getCurrentView().getNode(self).getAddress().getAddress(),
						65000 + self.getIdentifier() + 1),
				this);
	}

	@Override
	public void send(OptimizationMessage message) {
		serviceProxy.send(message);
	}

	@Override
	public void sendWarmup() {
		if (!isConnected()) {
			connect();
		}
		serviceProxy.sendWarmup();
	}

	@Override
	public void updateConnections() {
		if (!isConnected()) {
			connect();
		}
		// Each call re-sends the current view to the proxy, so repeated calls keep its targets in
		// line with the group manager's view.
		serviceProxy.establishView(groupManager.getCurrentView());
	}

	@Override
	public void onRequestComplete(final TOMMessage response) {
		logger.info("Response {} received! {}", response);
	}

	@Override
	public void onRequestComplete(final TOMMessage response, final InflightRequest inflightRequest) {
		logger.info("Response {} received! {}", response, inflightRequest);
	}

	@Override
	public void onRequestFailed(final TOMMessage request) {
		logger.info("Request {} failed!", request);
	}

	@Override
	public void onRequestFailed(final TOMMessage request, final InflightRequest inflightRequest) {
		logger.info("Request {} failed! {}", request, inflightRequest);
	}

	@Override
	public void resetOrderCharacteristics(final TOMMessage request) {
		logger.info("Request {} must be resend as ordered request!", request);
	}

}
