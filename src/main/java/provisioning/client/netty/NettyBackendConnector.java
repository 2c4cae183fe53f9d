package provisioning.client.netty;

import java.net.SocketAddress;

import provisioning.client.BackendConnector;

/**
 * Connects a netty client to its backend, providing a resolved socket address.
 */
public interface NettyBackendConnector extends BackendConnector {

	SocketAddress getAddress();

}
