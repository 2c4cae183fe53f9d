/*
 * Opens mutually authenticated TLS server and client sockets between replicas, each time building
 * a fresh SSLContext from a key store resource under keysSSL_TLS/ that serves as both key source
 * and trust store. openServerSocket binds a listening socket to the node's group-communication
 * address, while connectToSocket and connectToSocketWithLocalAddress dial a remote node's
 * group-communication port and complete the handshake before returning. Overloads without a
 * password fall back to the shared default key store password. The only instance state is the flag
 * set at construction, which decides whether connectToSocket binds a fixed, pair-specific local
 * port, and configuration failures are rethrown as IOException carrying the original cause.
 */
package jallavex.communication.server.connector;

import jallavex.configuration.system.SecurityConfiguration;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.tom.util.SocketLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketConnector {

	/**
	 * Base for the fixed local ports that connectToSocket binds when the constructor flag is set;
	 * each port adds an offset computed from the two replica identifiers.
	 */
	public final static int LOCAL_PORT_START = 13000;

	/**
	 * Key store password used by the overloads that take no password argument; it is converted to
	 * a char array once at class load and shared by all instances.
	 */
	protected static final char[] SECRET = SecurityConfiguration.DEFAULT_SSLTLS_KEY_STORE_PASSWORD.toCharArray();

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Set once at construction; only connectToSocket reads it, to choose between binding a derived
	 * local port and letting the system pick one.
	 */
	protected final boolean setLocalSocketAddress;

	public SocketConnector(boolean setLocalSocketAddress) {
		this.setLocalSocketAddress = setLocalSocketAddress;
	}

	/**
	 * Defaults to letting the operating system choose the client's local port.
	 */
	public SocketConnector() {
		this(false);
	}

	/**
	 * Closes a socket after a failed setup step without losing the first failure: any close error
	 * is attached as suppressed to the original exception, which the caller then rethrows.
	 */
	private static void closeQuietly(SSLSocket socket, Exception cause) {
		try {
			socket.close();
		} catch (IOException closeFailure) {
			cause.addSuppressed(closeFailure);
		}
	}

	/**
	 * Delegates to the password overload with the shared default key store password.
	 */
	public SSLServerSocket openServerSocket(LocatedNodeIdentifier self, String tlsProtocolVersion,
											String[] enabledCipherSuites, String keyStoreFile) throws IOException {

		return openServerSocket(self, tlsProtocolVersion, enabledCipherSuites, keyStoreFile, SECRET);
	}

	public SSLServerSocket openServerSocket(LocatedNodeIdentifier self, String tlsProtocolVersion,
											String[] enabledCipherSuites, String keyStoreFile, char[] password) throws IOException {

		KeyStore keyStore = null;
		// The key store is read from the classpath, so keyStoreFile is relative to keysSSL_TLS/. A
		// missing resource gives a null stream, and KeyStore.load with a null stream initializes
		// an empty key store instead of failing here. An IOException from load, such as a wrong
		// password, is not in this catch and leaves the method unwrapped.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("keysSSL_TLS/" + keyStoreFile)) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(is, password);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException cause) {
			throw new IOException("Could not establish server socket!", cause);
		}

		// The algorithm name comes from the JVM security properties, so it follows the platform
		// default.
		String keyManagerAlgorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		try {

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
			keyManagerFactory.init(keyStore, password);
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(keyManagerAlgorithm);
			// The same key store is the trust store, so a peer is accepted only if its certificate
			// chains to an entry in this key store.
			trustManagerFactory.init(keyStore);

			// tlsProtocolVersion must be a protocol name the installed providers know; otherwise
			// the NoSuchAlgorithmException is wrapped below.
			SSLContext sslContext = SSLContext.getInstance(tlsProtocolVersion);
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
					new SecureRandom());

			SocketLogger.error("Replica {} opens server socket on {}:{}.", self, self.getAddress(), self.getAddress().getGroupCommunicationPort());
			logger.error("Replica {} opens server socket on {}:{}.", self, self.getAddress(), self.getAddress().getGroupCommunicationPort());

			SSLServerSocketFactory serverSocketFactory = sslContext.getServerSocketFactory();
			// Binds to the node's own host and group-communication port with a backlog of 100
			// pending connections; the host name is resolved here, so an unknown host surfaces as
			// an IOException from this call.
			SSLServerSocket tlsServerSocket = (SSLServerSocket) serverSocketFactory.createServerSocket(
					self.getAddress().getGroupCommunicationPort(), 100,
					InetAddress.getByName(self.getAddress().getAddress()));
			tlsServerSocket.setReuseAddress(true);
			// Restricts handshakes to the given suites; the loop below only logs the factory's
			// supported suites at trace level, which helps when choosing this list.
			tlsServerSocket.setEnabledCipherSuites(enabledCipherSuites);
			String ciphers[] = serverSocketFactory.getSupportedCipherSuites();
			for (int i = 0; i < ciphers.length; i++) {
				logger.trace("Supported Cipher: {} ", ciphers[i]);
			}

			tlsServerSocket.setEnableSessionCreation(true);
			tlsServerSocket.setWantClientAuth(true);
			// Clients must present a certificate during the handshake; connections from clients
			// without one the trust managers accept fail.
			tlsServerSocket.setNeedClientAuth(true);

			logger.error("Replica {} created server socket on {}:{}.", self, self.getAddress(), self.getAddress().getGroupCommunicationPort());
			return tlsServerSocket;
		} catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException
				| KeyManagementException cause) {
			throw new IOException("Could not establish server socket!", cause);
		}
	}

	/**
	 * Delegates to the password overload with the shared default key store password.
	 */
	public SSLSocket connectToSocketWithLocalAddress(LocatedNodeIdentifier self, int localPort, LocatedNodeIdentifier remote, String tlsProtocolVersion, String[] enabledCipherSuites, String keyStoreFile) throws IOException {

		return connectToSocketWithLocalAddress(self, localPort, remote, tlsProtocolVersion, enabledCipherSuites, keyStoreFile, SECRET);
	}

	public SSLSocket connectToSocketWithLocalAddress(final LocatedNodeIdentifier self, int localPort, final LocatedNodeIdentifier remote, String tlsProtocolVersion, String[] enabledCipherSuites, String keyStoreFile, char[] password) throws IOException {

		KeyStore keyStore = null;
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("keysSSL_TLS/" + keyStoreFile)) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(is, password);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException cause) {
			throw new IOException("Could not establish server socket!", cause);
		}

		String keyManagerAlgorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		try {

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
			keyManagerFactory.init(keyStore, password);
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(keyManagerAlgorithm);
			trustManagerFactory.init(keyStore);

			SSLContext sslContext = SSLContext.getInstance(tlsProtocolVersion);
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
					new SecureRandom());

			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			SSLSocket tlsSocket = null;

			logger.error("Replica {} connects to {} on {}:{} from {}:{}.", self.getName(), remote.getName(), remote.getAddress().getAddress(), remote.getAddress().getGroupCommunicationPort(), self.getAddress().getAddress(), 0);
			SocketLogger.error("Replica {} connects to {} on {}:{} from {}:{}.", self.getName(), remote.getName(), remote.getAddress().getAddress(), remote.getAddress().getGroupCommunicationPort(), self.getAddress().getAddress(), 0);

			// Connects at creation from the node's own address; local port 0 lets the system pick
			// an ephemeral port, which is why the log lines above print 0.
			tlsSocket = (SSLSocket) socketFactory.createSocket(InetAddress.getByName(remote.getAddress().getAddress()),
					remote.getAddress().getGroupCommunicationPort(),
					InetAddress.getByName(self.getAddress().getAddress()), 0);
			try {
				tlsSocket.setReuseAddress(true);
				tlsSocket.setKeepAlive(true);
				tlsSocket.setTcpNoDelay(true);
				tlsSocket.setEnabledCipherSuites(enabledCipherSuites);

				// The listener only logs the negotiated suite; it captures self and remote, which
				// is why those parameters are final.
				tlsSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
					@Override
					public void handshakeCompleted(HandshakeCompletedEvent event) {
						logger.info("TLS handshake on {} to {} complete! CipherSuite: {}", self, remote,
								event.getCipherSuite());
					}
				});

				// Forces the handshake now, so certificate or cipher-suite mismatches fail inside
				// this method, with the socket closed, rather than on the caller's first read or
				// write.
				tlsSocket.startHandshake();
			} catch (IOException | RuntimeException e) {
				closeQuietly(tlsSocket, e);
				throw e;
			}

			logger.error("Replica {} finished handshake with {} on {}:{} from {}:{}.", self.getName(), remote.getName(), remote.getAddress().getAddress(), remote.getAddress().getGroupCommunicationPort(), self.getAddress().getAddress(), 0);

			return tlsSocket;
		} catch (BindException cause) {
			// BindException is a subclass of IOException, so it is caught ahead of the broader
			// clause to get its own log entry; both paths wrap the failure in a new IOException,
			// including exceptions rethrown after closeQuietly.
			logger.error("", cause);
			throw new IOException("Could not connect to server socket!", cause);
		} catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException
				| KeyManagementException | IOException cause) {
			throw new IOException("Could not connect to server socket!", cause);
		}
	}


	/**
	 * Delegates to the password overload with the shared default key store password.
	 */
	public SSLSocket connectToSocket(LocatedNodeIdentifier self, LocatedNodeIdentifier remote, String tlsProtocolVersion, String[] enabledCipherSuites, String keyStoreFile) throws IOException {

		return connectToSocket(self, remote, tlsProtocolVersion, enabledCipherSuites, keyStoreFile, SECRET);
	}

	public SSLSocket connectToSocket(final LocatedNodeIdentifier self, final LocatedNodeIdentifier remote, String tlsProtocolVersion, String[] enabledCipherSuites, String keyStoreFile, char[] password) throws IOException {

		KeyStore keyStore = null;
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("keysSSL_TLS/" + keyStoreFile)) {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(is, password);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException cause) {
			throw new IOException("Could not establish server socket!", cause);
		}

		String keyManagerAlgorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		try {

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
			keyManagerFactory.init(keyStore, password);
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(keyManagerAlgorithm);
			trustManagerFactory.init(keyStore);

			SSLContext sslContext = SSLContext.getInstance(tlsProtocolVersion);
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
					new SecureRandom());

			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			SSLSocket tlsSocket = null;

			if (setLocalSocketAddress) {
				// local port is derived from both replica identifiers so each pair uses a distinct port
				logger.error("Replica {} connects to {} on {}:{} from {}:{}.", self.getName(), remote.getName(), remote.getAddress().getAddress(), remote.getAddress().getGroupCommunicationPort(), self.getAddress().getAddress(), LOCAL_PORT_START + 10 * (self.getIdentifier() + 1) + remote.getIdentifier());
				SocketLogger.error("Replica {} connects to {} on {}:{} from {}:{}.", self.getName(), remote.getName(), remote.getAddress().getAddress(), remote.getAddress().getGroupCommunicationPort(), self.getAddress().getAddress(), LOCAL_PORT_START + 10 * (self.getIdentifier() + 1) + remote.getIdentifier());

				// An unconnected socket is created first so that it can be bound to the derived
				// local port before connecting.
				tlsSocket = (SSLSocket) socketFactory.createSocket();
				try {
					// Address reuse must be set before bind to take effect, so the same fixed port
					// can be bound again soon after an earlier connection on it closes.
					tlsSocket.setReuseAddress(true);
					// Example: self identifier 2 and remote identifier 3 give 13000 + 10 * 3 + 3 =
					// 13033, while the reverse direction gives 13000 + 10 * 4 + 2 = 13042. Ports
					// stay unique per ordered pair only while identifiers lie between 0 and 9.
					tlsSocket.bind(new InetSocketAddress(InetAddress.getByName(self.getAddress().getAddress()),
							LOCAL_PORT_START + 10 * (self.getIdentifier() + 1) + remote.getIdentifier()));
					tlsSocket.connect(new InetSocketAddress(InetAddress.getByName(remote.getAddress().getAddress()),
							remote.getAddress().getGroupCommunicationPort()));
				} catch (IOException | RuntimeException e) {
					closeQuietly(tlsSocket, e);
					throw e;
				}
			} else {
				logger.debug("Replica {} connects to {} on {}:{}.", self.getName(), remote.getName(), remote.getAddress().getAddress(), remote.getAddress().getGroupCommunicationPort());
				SocketLogger.debug("Replica {} connects to {} on {}:{}.", self.getName(), remote.getName(), remote.getAddress().getAddress(), remote.getAddress().getGroupCommunicationPort());

				// Connects at creation with a system-chosen local port, so no bind step is needed
				// here.
				tlsSocket = (SSLSocket) socketFactory.createSocket(InetAddress.getByName(remote.getAddress().getAddress()),
						remote.getAddress().getGroupCommunicationPort());
				tlsSocket.setReuseAddress(true);
			}

			// Shared by both branches: at this point the socket is connected but has not yet
			// handshaked.
			try {
				tlsSocket.setKeepAlive(true);
				tlsSocket.setTcpNoDelay(true);
				tlsSocket.setEnabledCipherSuites(enabledCipherSuites);

				tlsSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
					@Override
					public void handshakeCompleted(HandshakeCompletedEvent event) {
						logger.info("TLS handshake on {} to {} complete! CipherSuite: {}", self, remote,
								event.getCipherSuite());
					}
				});

				// Completes the handshake before returning, so the caller gets an authenticated
				// connection or an exception, and a socket that fails here is closed first.
				tlsSocket.startHandshake();
			} catch (IOException | RuntimeException e) {
				closeQuietly(tlsSocket, e);
				throw e;
			}

			return tlsSocket;
		} catch (BindException cause) {
			// Bind failures, such as a derived local port already in use, are logged with their
			// stack trace before being wrapped.
			logger.error("", cause);
			throw new IOException("Could not connect to server socket!", cause);
		} catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException
				| KeyManagementException | IOException cause) {
			throw new IOException("Could not connect to server socket!", cause);
		}
	}

}
