/*
 * Common base for request messages; it adds no fields and only passes the header values through,
 * so its serialized form matches the correlated base.
 */
package provisioning.model;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

public abstract class ProvisioningRequest extends BaseCorrelatedProvisioningMessage {

	private static final long serialVersionUID = -5703018570979348912L;
	
	public ProvisioningRequest(MessageType type, ApiVersion version,
			NodeIdentifier client, LocationIdentifier backend,
			int optimizationIteration, long correlationIdentifier) {
		super(type, version, client, backend, optimizationIteration, correlationIdentifier);
	}
}
