package provisioning.client.netty;

import jallavex.identity.NodeIdentifier;

import provisioning.client.AbstractBackendStub;
import provisioning.model.BackendConnectionException;
import provisioning.model.ProvisioningRequest;

/**
 * Represents a client to one backend. Implements the netty client handler as its communication layer.
 */
public class NettyBackendStub extends AbstractBackendStub {

	private NettyProvisioningClientHandler handler;
	
	public NettyBackendStub(NodeIdentifier identifier, NettyBackendConnector connector) throws BackendConnectionException {
		super(identifier, connector);
		handler = new NettyProvisioningClientHandler(connector, this);
	}

	@Override
	public void close() {
		handler.close();
	}

	@Override
	public void run() {
		// empty
	}

	@Override
	public void sendRequest(ProvisioningRequest request) {
		handler.sendRequest(request);
	}

}
