/*
 * Opens the outgoing TLS socket from this node to one remote replica for one connection index,
 * then hands it to FlexibleServerConnection. Each attempt runs under the shared connectLock, and
 * every attempt after the first waits 2000 ms first. Attempts repeat until one yields a socket or
 * isRunning turns false. A new socket first carries this node's identifier as a 4-byte big-endian
 * int. It then goes to establishSocketConnection only if isRunning is still true, and is closed
 * otherwise.
 */
package jallavex.communication.server.task;

import jallavex.communication.server.FlexibleServerConnection;
import jallavex.communication.server.connector.SocketConnector;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import javax.net.ssl.SSLSocket;

public class ConnectorThread extends HandlerThread {

	protected final int connectionIndex;

	protected final AtomicBoolean isRunning;
	protected final ReplicaGroupManager groupManager;
	protected final FlexibleServerConnection connection;
	/**
	 * Held for a whole attempt, the 2000 ms delay included, so connectors sharing this lock make
	 * their attempts one at a time.
	 */
	protected final Lock connectLock;

	public ConnectorThread(final LocatedNodeIdentifier self,
			final int connectionIndex, final LocatedNodeIdentifier remote,
			final AtomicBoolean isRunning,
			final ReplicaGroupManager groupManager,
			final FlexibleServerConnection connection, final Lock connectLock) {
		super(String.format("Connector%d:to%d:(connection%d)", self
				.getIdentifier(), remote.getIdentifier(), connectionIndex),
				self, remote);
		this.connectionIndex = connectionIndex;
		this.isRunning = isRunning;
		this.groupManager = groupManager;
		this.connection = connection;
		this.connectLock = connectLock;
	}

	@Override
	public void run() {
		logger.info("{} started connector for {}.", self, remote);
		SSLSocket socket = null;
		boolean reconnect = false;
		while (this.isRunning.get()) {
			// Only a successful attempt leaves socket non-null, because the IOException handler
			// resets it. So this break and isRunning turning false are the only ways out.
			if (socket != null)
				break;
			/* Connection establishment protocol */
			this.connectLock.lock();
			// The port argument is 13000 plus the connection index, so index 2 gives 13002. The
			// protocol version, ciphers, key store and its password all come from the security
			// section of the group manager's configuration.
			try {
				/* Re-connection delay */
				if (reconnect) {
					logger.warn("Repeating previous connection attempt in {} ms.", 2000L);
					Thread.sleep(2000);
				}
				/* Try to connect */
				socket = new SocketConnector(this.groupManager
						.getConfiguration().getCommunicationConfiguration()
						.setLocalSocketAddress()).connectToSocketWithLocalAddress(
						self,
						13000 + connectionIndex, remote,
						this.groupManager.getConfiguration()
								.getSecurityConfiguration()
								.getSSLTLSProtocolVersion(),
						this.groupManager.getConfiguration()
								.getSecurityConfiguration().getEnabledCiphers(),
						this.groupManager.getConfiguration()
								.getSecurityConfiguration().getSSLTLSKeyStore(),
						this.groupManager.getConfiguration()
								.getSecurityConfiguration().getSSLTLSKeyStorePassword());
				/* Send replica ID over established connection */
				new DataOutputStream(socket.getOutputStream()).writeInt(self
						.getIdentifier());
				/* Establish connection in FlexibleServerConnection */
				if (this.isRunning.get()) {
					logger.debug("{} establishes socket for {}.", self, remote);
					this.connection.establishSocketConnection(socket);
				} else {
					// isRunning is read again after the connect, which can take long, so a
					// connector stopped in the meantime closes the socket instead of handing it
					// over; the loop then ends.
					logger.warn("{} already closed connection to {}. Closing socket!", self,
							this.remote);
					socket.close();
				}

			} catch (IOException cause) {
				// A socket that connected but then failed, for example while writing the
				// identifier, is closed and reset to null so the loop tries again.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ignore) {
					}
					socket = null;
				}
				logger.error(String.format(
						"%s failed to open connection to %s on %s:%d from %s:%d!",
						self, remote, this.remote.getAddress().getAddress(),
						this.remote.getAddress().getGroupCommunicationPort(),
						self.getAddress().getAddress(), 13000 + (self
								.getIdentifier() + 1) * 10
								+ remote.getIdentifier()), cause);
			} catch (InterruptedException ignore) {
				// An interrupted delay leaves socket null, so this attempt is skipped and the next
				// one follows after another delay.
				logger.warn("Thread was interrupted, while polling!", ignore);
			} finally {
				this.connectLock.unlock();
				reconnect = true;
			}
			/* END Connection establishment protocol */
		}
		logger.debug("{} closed connector for {}.", self, remote);
	}

}
