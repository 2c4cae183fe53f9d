/*
 * Opens replica 0's TLS server socket through SocketConnector, using the protocol version, enabled
 * ciphers and key store from config/map's security configuration. It then checks that the socket
 * demands a client certificate, and try-with-resources closes the socket afterwards.
 */
package jallavex.communication.server.connector;

import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.configuration.system.SecurityConfiguration;
import jallavex.identity.LocatedReplicaIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.ReplicaAddress;
import jallavex.location.identity.NumericalLocationIdentifier;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;

import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;

/** Replica 0's server socket with config/map's TLS settings, on a free loopback port. */
class SocketConnectorTest {

	@Test
	void replicaServerSocketRequiresAClientCertificate() throws Exception {
		SecurityConfiguration security = DefaultFlexibleConfiguration
				.fromConfigurationDirectory(NodeIdentifier.node(0), Paths.get("config/map")).getSecurityConfiguration();
		int port;
		// Port 0 lets the system pick a free port, but the probe socket closes before use, so the
		// port is only likely to still be free.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The address gets port + 1 and the probed port; the EC public key is freshly generated
		// and serves only to build the identifier.
		LocatedReplicaIdentifier self = new LocatedReplicaIdentifier(0, new ReplicaAddress("127.0.0.1", port + 1, port),
				KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic(), new NumericalLocationIdentifier(0));

		try (SSLServerSocket server = new SocketConnector().openServerSocket(self,
				security.getSSLTLSProtocolVersion(), security.getEnabledCiphers(), security.getSSLTLSKeyStore())) {
			assertTrue(server.getNeedClientAuth());
		}
	}
}
