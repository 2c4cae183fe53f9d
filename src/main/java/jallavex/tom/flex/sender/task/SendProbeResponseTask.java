/*
 * Answers a measuring probe by sending a PROBE_RESPONE message that carries the probe straight
 * back to the probe's source node, through the client-side communication system. start is
 * overridden and does not call super.start, so the send runs on the calling thread. The session
 * counter is read at send time, so the response carries whatever session value is current then.
 */
package jallavex.tom.flex.sender.task;

import jallavex.communication.client.FlexibleCommunicationSystemClientSide;
import jallavex.group.management.ProxyGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendProbeResponseTask extends Thread {

	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final ProxyGroupManager groupManager;
	protected final FlexibleCommunicationSystemClientSide communication;
	protected final MeasuringProbe probe;
	/**
	 * A counter shared with the caller; this task only reads it and never increments it.
	 */
	protected final AtomicInteger sessionCounter;

	public SendProbeResponseTask(NodeIdentifier self,
			FlexibleCommunicationSystemClientSide communication,
			ProxyGroupManager groupManager, MeasuringProbe probe, AtomicInteger sessionCounter) {
		super(SendProbeResponseTask.class.getSimpleName() + self.getIdentifier());
		this.logger = LoggerFactory
				.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.self = self;
		this.groupManager = groupManager;
		this.communication = communication;
		this.sessionCounter = sessionCounter;
		this.probe = probe;
	}

	@Override
	public synchronized void start() {
		logger.debug("Sending latencies to replica group.");
		// The response has an empty payload, -1 in the two numeric fields after the session value,
		// the current view index and the probe object itself, and it goes only to
		// probe.getSource() rather than to the whole group.
		communication.send(true,
				probe.getSource(),
				new TOMMessage(self.getIdentifier(),
						sessionCounter.get(),
						-1,
						-1,
						new byte[0],
						groupManager.getIndex(),
						TOMMessageType.PROBE_RESPONE,
						probe));
	}

}
