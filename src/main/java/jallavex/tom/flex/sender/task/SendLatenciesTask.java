/*
 * Sends one latency measurement to the replica group through a FlexibleServiceProxy, and acts as
 * the listener that logs the outcome reported back. start is overridden, so calling it sends on
 * the caller's thread. The thread name and logger name both combine the node identifier with the
 * correlation identifier. The optimization iteration passed to the proxy is read from the
 * measurement itself.
 */
package jallavex.tom.flex.sender.task;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measurement.OneToManyNodesLatencyMeasurement;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.flex.sender.FlexibleServiceProxy;
import jallavex.tom.flex.sender.InflightRequest;
import jallavex.tom.flex.sender.ServiceRequestCompletionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendLatenciesTask extends Thread implements ServiceRequestCompletionListener {

	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final int correlationIdentifier;
	protected final FlexibleServiceProxy proxy;
	protected final OneToManyNodesLatencyMeasurement latencies;

	public SendLatenciesTask(NodeIdentifier self,
			int correlationIdentifier, FlexibleServiceProxy proxy, OneToManyNodesLatencyMeasurement latencies) {
		// For node identifier 3 and correlation identifier 7 the thread name is
		// "SendLatenciesTask3#7".
		super(SendLatenciesTask.class.getSimpleName() + self.getIdentifier() + "#" + correlationIdentifier);
		this.logger = LoggerFactory
				.getLogger(getClass().getCanonicalName() + self.getIdentifier() + "#" + correlationIdentifier);
		this.self = self;
		this.correlationIdentifier = correlationIdentifier;
		this.proxy = proxy;
		this.latencies = latencies;
	}

	/**
	 * start does not call super.start, so run is never scheduled on a new thread; the send happens
	 * synchronously inside this call.
	 */
	@Override
	public synchronized void start() {
		proxy.sendLatencies(latencies, latencies.getOptimizationIteration(), correlationIdentifier, this);
		logger.debug("Sent latencies {} in {}.{} to replica group.", latencies, latencies.getOptimizationIteration(), correlationIdentifier);
	}

	/**
	 * Each listener callback only logs, so nothing here retries or resends a failed or reset
	 * request.
	 */
	@Override
	public void onRequestComplete(TOMMessage response) {
		logger.info("Response {} received! {}", response);
	}

	@Override
	public void onRequestComplete(TOMMessage response,
			InflightRequest inflightRequest) {
		logger.info("Response {} received! {}", response, inflightRequest);
	}

	@Override
	public void onRequestFailed(TOMMessage request) {
		logger.error("Request {} failed!");
	}

	@Override
	public void onRequestFailed(TOMMessage request,
			InflightRequest inflightRequest) {
		logger.error("Request {} failed! {}", request, inflightRequest);
	}

	@Override
	public void resetOrderCharacteristics(TOMMessage request) {
		logger.info("Request {} must be resend as ordered request!");
	}

}
