/*
 * sendRequest transmits a provisioning request; receiveResponse accepts an incoming response.
 */
package provisioning.client;

import provisioning.model.ProvisioningRequest;
import provisioning.model.ProvisioningResponse;

public interface ProvisioningSender {
    public void sendRequest(ProvisioningRequest request);
    public void receiveResponse(ProvisioningResponse response);
}
