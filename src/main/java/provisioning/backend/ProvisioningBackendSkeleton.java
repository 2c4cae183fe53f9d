package provisioning.backend;

import provisioning.model.AttachNodeRequest;
import provisioning.model.AttachNodeResponse;
import provisioning.model.ProvisioningRequest;
import provisioning.model.ProvisioningResponse;
import provisioning.model.WakeNodeRequest;
import provisioning.model.WakeNodeResponse;

/**
 * Backend side counterpart of the client stub: turns a received request into a call on the
 * backend and returns the response to send back to the client.
 */
public interface ProvisioningBackendSkeleton {

	/**
	 * Dispatches the request by its type to the matching handle method.
	 */
	ProvisioningResponse handleRequest(ProvisioningRequest request);

	WakeNodeResponse handleWakeNodeRequest(WakeNodeRequest request);

	AttachNodeResponse handleAttachNodeRequest(AttachNodeRequest request);

}
