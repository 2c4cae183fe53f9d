package provisioning.backend;

import provisioning.model.AttachNodeResponse;
import provisioning.model.WakeNodeResponse;

/**
 * Repliers through which handled requests are confirmed to the requesting client.
 */
public interface ProvisioningReplier {

	/**
	 * Confirms coordination requests (waking and attaching nodes).
	 */
	interface CoordinationReplier {

		void confirmWakeNode(WakeNodeResponse response);

		void confirmAttachNode(AttachNodeResponse response);

	}

}
