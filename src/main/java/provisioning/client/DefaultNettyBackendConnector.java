/*
 * Resolves a backend endpoint to a socket address and creates a NettyBackendStub for it. The
 * constructor rejects null arguments and ports outside 1025 to 65535. getAddress resolves the host
 * anew on each call and turns an unknown host into an IllegalArgumentException. connect logs the
 * resolved address, then returns a new stub that is given this connector.
 */
package provisioning.client;

import jallavex.identity.NodeIdentifier;
import jallavex.location.EndpointConnector;
import jallavex.location.identity.LocationIdentifier;

import de.evrevo.util.arguments.IntArguments;
import de.evrevo.util.arguments.ObjectArguments;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.backend.ProvisioningBackend;
import provisioning.client.netty.NettyBackendConnector;
import provisioning.client.netty.NettyBackendStub;
import provisioning.model.BackendConnectionException;

public class DefaultNettyBackendConnector implements NettyBackendConnector {

	protected final Logger logger;

	protected final NodeIdentifier identifier;
	protected final LocationIdentifier backend;

	protected final EndpointConnector endpointConnector;

	public DefaultNettyBackendConnector(NodeIdentifier identifier, LocationIdentifier backend, EndpointConnector endpointConnector) {
		this.identifier = ObjectArguments.objectNotNull(identifier);
		this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + identifier.getIdentifier());

		this.backend = ObjectArguments.objectNotNull(backend);
		this.endpointConnector = ObjectArguments.objectNotNull(endpointConnector);
		// The port is checked only here: 8080 passes, while 80 or 0 is rejected at construction.
		IntArguments.intInsideRange(endpointConnector.getPort(), 1025, 65535);
	}

	@Override
	public NodeIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public LocationIdentifier getBackend() {
		return backend;
	}

	@Override
	public SocketAddress getAddress() {
		try {
			// InetAddress.getByName may do a name lookup on every call.
			return new InetSocketAddress(InetAddress.getByName(endpointConnector.getAddress()), endpointConnector.getPort());
		} catch (UnknownHostException cause) {
			// Unchecked, and the message names the client identifier rather than the unresolvable
			// address.
			throw new IllegalArgumentException(String.format("Cannot connect to %s with malformed IP address!", identifier.toString()), cause);
		}
	}

	public EndpointConnector getEndpointConnector() {
		return endpointConnector;
	}


	@Override
	public ProvisioningBackend connect() throws BackendConnectionException {

		// Building the log message calls getAddress, so an unresolvable host throws before any
		// stub is created.
		logger.debug("{} connects to backend {} on address {}...", identifier.identify(), backend.identify(), getAddress().toString());

		// Each connect call yields a separate stub.
		return new NettyBackendStub(identifier, this);
	}
}
