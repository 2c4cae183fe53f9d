package provisioning.backend;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.model.AttachNodeRequest;
import provisioning.model.AttachNodeResponse;
import provisioning.model.ProvisioningRequest;
import provisioning.model.ProvisioningResponse;
import provisioning.model.WakeNodeRequest;
import provisioning.model.WakeNodeResponse;
import provisioning.tasks.AttachNodeResult;
import provisioning.tasks.WakeNodeResult;

/**
 * Passes requests to the backend and waits for their futures. A failed or interrupted future is
 * answered with an unsuccessful result, so the client's future does not stay open.
 */
public class DefaultProvisioningBackendSkeleton implements ProvisioningBackendSkeleton {

	protected final Logger logger;

	/** Backend that handles the requests */
	protected final ProvisioningBackend backend;

	public DefaultProvisioningBackendSkeleton(ProvisioningBackend backend) {
		this.backend = ObjectArguments.objectNotNull(backend);
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + "#" + backend.getIdentifier().identify());
	}

	@Override
	public ProvisioningResponse handleRequest(ProvisioningRequest request) {
		switch (request.getType()) {
		case WakeNodeRequest:
			return handleWakeNodeRequest((WakeNodeRequest) request);
		case AttachNodeRequest:
			return handleAttachNodeRequest((AttachNodeRequest) request);
		default:
			throw new IllegalArgumentException(String.format("Cannot handle request %s of type %s!", request, request.getType()));
		}
	}

	@Override
	public WakeNodeResponse handleWakeNodeRequest(WakeNodeRequest request) {
		logger.debug("Handling {}.", request);
		try {
			// Blocks until a quorum of clients sent an equal plan for the iteration.
			return new WakeNodeResponse(request, backend.wakeNode(request.getClient(),
					request.getOptimizationIteration(), request.getOptimizationPlan()).get());
		} catch (InterruptedException cause) {
			Thread.currentThread().interrupt();
			logger.warn("Interrupted while handling {}!", request, cause);
		} catch (ExecutionException cause) {
			logger.warn("Waking node failed for {}!", request, cause);
		}
		return new WakeNodeResponse(request, new WakeNodeResult());
	}

	@Override
	public AttachNodeResponse handleAttachNodeRequest(AttachNodeRequest request) {
		logger.debug("Handling {}.", request);
		try {
			// Blocks until a quorum of clients sent an equal state for the iteration.
			return new AttachNodeResponse(request, backend.attachNode(request.getClient(),
					request.getOptimizationIteration(), request.getState()).get());
		} catch (InterruptedException cause) {
			Thread.currentThread().interrupt();
			logger.warn("Interrupted while handling {}!", request, cause);
		} catch (ExecutionException cause) {
			logger.warn("Attaching node failed for {}!", request, cause);
		}
		return new AttachNodeResponse(request, new AttachNodeResult());
	}

}
