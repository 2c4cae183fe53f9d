package provisioning.client;

import provisioning.model.AttachNodeResponse;
import provisioning.model.WakeNodeResponse;

/**
 * Handles provisioning responses received from the backend.
 */
public interface BackendStub {

	/**
	 * In AbstractBackendStub these complete the future whose request carried the same correlation
	 * identifier.
	 */
	void handleWakeNodeResponse(WakeNodeResponse msg);
	void handleAttachNodeResponse(AttachNodeResponse msg);
}
