package provisioning.backend.netty;

import java.util.concurrent.Callable;

import provisioning.backend.ProvisioningBackendSkeleton;
import provisioning.model.ProvisioningRequest;
import provisioning.model.ProvisioningResponse;

/**
 * Worker task for handling incoming requests.
 */
public class NettyBackendTaskWorker implements Callable<ProvisioningResponse> {

	/**
	 * Wraps one request so that it can run on an executor. Exceptions from handleRequest are
	 * thrown from call, to whoever runs it.
	 */
	protected final ProvisioningBackendSkeleton backend;
	protected final ProvisioningRequest request;

	public NettyBackendTaskWorker(ProvisioningBackendSkeleton backend, ProvisioningRequest request) {
		this.backend = backend;
		this.request = request;
	}

	@Override
	public ProvisioningResponse call() throws Exception {
		return backend.handleRequest(request);
	}

}
