/*
 * Tracks wake and attach requests sent to one backend until their responses arrive. wakeNode and
 * attachNode create a future and tag the request with the next correlation number. They store
 * request and future under that number, then hand the request to the subclass's sendRequest.
 * receiveResponse dispatches on the response type to a handler that removes the matching entry and
 * completes its future with the response's result. deploy and undeploy throw
 * UnsupportedOperationException.
 */
package provisioning.client;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.backend.ProvisioningBackend;
import provisioning.common.ProvisioningFuture;
import provisioning.model.AttachNodeRequest;
import provisioning.model.AttachNodeResponse;
import provisioning.model.ProvisioningRequest;
import provisioning.model.ProvisioningResponse;
import provisioning.model.WakeNodeRequest;
import provisioning.model.WakeNodeResponse;
import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeState;
import provisioning.tasks.WakeNodeFuture;

public abstract class AbstractBackendStub implements ProvisioningBackend, BackendStub, ProvisioningSender {

	protected final Logger logger;
	protected final NodeIdentifier client;

	/** Identifier of the connected backend */
	protected final LocationIdentifier identifier;
	/**
	 * Starts at 0, and getAndIncrement hands out 0, 1, 2 and so on. One counter serves both
	 * request kinds, so a number is never reused across the two maps.
	 */
	protected final AtomicLong correlationIdentifier;

	/**
	 * Keyed by correlation number; an entry lives from just before sending until its response is
	 * handled.
	 */
	protected final Map<Long, InflightWakeNodeRequest> inflightWakeNodeRequests;
	protected final Map<Long, InflightAttachNodeRequest> inflightAttachNodeRequests;

	public AbstractBackendStub(NodeIdentifier client, BackendConnector connector) {
		// Filled by the calling thread, emptied by the netty thread receiving the responses.
		this.inflightWakeNodeRequests = new ConcurrentHashMap<>();
		this.inflightAttachNodeRequests = new ConcurrentHashMap<>();
		this.client = ObjectArguments.objectNotNull(client);

		Objects.requireNonNull(connector, "Connector must not be null!");
		this.identifier = connector.getBackend();

		// The logger name joins class, backend and client name with '#', which keeps log lines of
		// several stubs apart.
		logger = LoggerFactory.getLogger(String.format("%s#%s#%s", this.getClass().getCanonicalName(), identifier.identify(), client.getName()));
		correlationIdentifier = new AtomicLong();
	}

	@Override
	public LocationIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public ProvisioningFuture<LocatedNodeIdentifier> deploy(NodeIdentifier node) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public ProvisioningFuture<Void> undeploy(NodeIdentifier node) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public WakeNodeFuture wakeNode(NodeIdentifier client, int optimizationIteration, LocationOptimizationPlan optimizationPlan) {
		// The future is built from the plan's author and the plan itself, before any network
		// activity.
		WakeNodeFuture result = new WakeNodeFuture(optimizationPlan.getAuthor(), optimizationPlan);
		WakeNodeRequest request = new WakeNodeRequest(client, identifier, optimizationIteration, correlationIdentifier.getAndIncrement(), optimizationPlan);
		// Registered before sendRequest so that a response delivered quickly on another thread
		// already finds its entry.
		inflightWakeNodeRequests.put(request.getCorrelationIdentifier(), new InflightWakeNodeRequest(request, result));

		sendRequest(request);

		return result;
	}

	@Override
	public AttachNodeFuture attachNode(NodeIdentifier client, int optimizationIteration, AttachNodeState state) {
		AttachNodeFuture result = new AttachNodeFuture(state.getIssuer(), state);
		AttachNodeRequest request = new AttachNodeRequest(client, identifier, optimizationIteration, correlationIdentifier.getAndIncrement(), state);
		inflightAttachNodeRequests.put(request.getCorrelationIdentifier(), new InflightAttachNodeRequest(request, result));

		sendRequest(request);

		return result;
	}

	@Override
	public abstract void sendRequest(ProvisioningRequest request);

	@Override
	public void receiveResponse(ProvisioningResponse response) {
		switch (response.getType()) {
			case WakeNodeResponse -> handleWakeNodeResponse((WakeNodeResponse) response);
			case AttachNodeResponse -> handleAttachNodeResponse((AttachNodeResponse) response);
			// Other response types are only logged; no in-flight entry is removed or completed.
			default -> logger.warn("Received unexpected {} message from {}! {}", response.getType().toString(), response.getBackend(), response);
		}
	}

	@Override
	public void handleWakeNodeResponse(WakeNodeResponse response) {
		logger.debug("Handling {}.", response);

		// Removing and completing in one step means each correlation number completes its future
		// once, and the entry is gone afterwards.
		inflightWakeNodeRequests.remove(response.getCorrelationIdentifier()).future.complete(response.getResult());
	}

	@Override
	public void handleAttachNodeResponse(AttachNodeResponse response) {
		logger.debug("Handling {}.", response);

		inflightAttachNodeRequests.remove(response.getCorrelationIdentifier()).future.complete(response.getResult());
	}

	/**
	 * Pairs a sent wake request with the future handed to its caller.
	 */
	public static class InflightWakeNodeRequest {
		WakeNodeRequest request;
		WakeNodeFuture future;

		public InflightWakeNodeRequest(WakeNodeRequest request, WakeNodeFuture future) {
			this.request = request;
			this.future = future;
		}
	}

	public static class InflightAttachNodeRequest {
		AttachNodeRequest request;
		AttachNodeFuture future;

		public InflightAttachNodeRequest(AttachNodeRequest request, AttachNodeFuture future) {
			this.request = request;
			this.future = future;
		}
	}
}
