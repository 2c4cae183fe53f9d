/*
 * Common base for response messages, mirroring the request base; the response subclasses add
 * constructors that copy the header from the matching request.
 */
package provisioning.model;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

public abstract class ProvisioningResponse extends BaseCorrelatedProvisioningMessage {

	private static final long serialVersionUID = -6411955108112985213L;

	public ProvisioningResponse(MessageType type, ApiVersion version,
			NodeIdentifier client, LocationIdentifier backend,
			int optimizationIteration, long correlationIdentifier) {
		super(type, version, client, backend, optimizationIteration,
				correlationIdentifier);
	}
}
