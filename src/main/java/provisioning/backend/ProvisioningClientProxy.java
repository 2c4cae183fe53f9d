package provisioning.backend;

import provisioning.model.ProvisioningRequest;
import provisioning.model.ProvisioningResponse;

/**
 * Backend side representation of a connected client: receives its requests and sends the
 * responses back to it.
 */
public interface ProvisioningClientProxy {

	void receiveRequest(ProvisioningRequest request);

	void sendResponse(ProvisioningResponse response);

}
