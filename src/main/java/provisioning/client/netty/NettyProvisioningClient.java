/*
 * Netty provisioning client that only forwards its node and backend identifiers to the shared
 * client base class.
 */
package provisioning.client.netty;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import provisioning.client.AbstractProvisioningClient;

public class NettyProvisioningClient extends AbstractProvisioningClient {

	public NettyProvisioningClient(NodeIdentifier identifier, LocationIdentifier backendIdentifier) {
		super(identifier, backendIdentifier);
	}

}
