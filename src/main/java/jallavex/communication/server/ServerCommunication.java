/*
 * Accepts TLS connections from other replicas, keeps one connection object per peer of the
 * installed group view, sends serialized messages over those connections and feeds received ones
 * into a shared incoming queue. The accept loop in run reads a replica id from each new socket. It
 * then hands the socket to a view connection or to a pending connection for a known non-member, or
 * closes it. When the view changes, the update methods close connections to nodes that left,
 * promote pending connections, create connections for new nodes and count a latch down toward a
 * majority quorum as peers connect. Two locks guard the active and pending maps, and the view
 * update takes the active lock before the pending lock.
 */
package jallavex.communication.server;

import jallavex.communication.SystemMessage;
import jallavex.communication.server.connector.SocketConnector;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCommunication implements SocketConnectionListener, Runnable, Closeable {
	
	/** Log of ongoing communication. */
	protected final Logger logger;
	
	/** Own node. */
	protected final NodeIdentifier self;
	
	/** Group manager. */
	protected final ReplicaGroupManager groupManager;
	
	/** Queue for incoming messages. */
	protected final LinkedBlockingQueue<SystemMessage> incomingQueue;
	
	/** Established connections. */
	protected final Map<LocatedNodeIdentifier, FlexibleServerConnection> connections = new HashMap<>();
	/**
	 * Guards connections; the view update, lookup-or-create, closing, printing and locked send
	 * paths take it, and the view update acquires it before pendingConnectionsLock.
	 */
	protected final Lock connectionsLock = new ReentrantLock();
	
	/** Connections of known nodes that are not yet part of the installed view. */
	protected final Map<NodeIdentifier, FlexibleServerConnection> pendingConnections = new HashMap<>();
	/**
	 * Guards pendingConnections; the view update acquires it only while already holding
	 * connectionsLock.
	 */
	protected final ReentrantLock pendingConnectionsLock = new ReentrantLock();
	
	/** Currently active view. */
	protected ReconfigurableStandbyGroupView currentView;
	
	/** Synchronization point for the connections of the currently installed view. */
	protected CountDownLatch connectionSynchronization;
	
	/** Number of connections established. */
	protected final AtomicInteger connectionCount;
	
	/** Flag if this communication instance is still running. */
	protected final AtomicBoolean isRunning;
	
	/** Server socket for incoming connections. */
	protected final SSLServerSocket tlsServerSocket;
	
	/**
	 * Resolves this node's located identity from the current view and opens the TLS server socket
	 * with the configured protocol, ciphers and key store; an IOException while opening propagates
	 * to the caller, and isRunning stays false until run starts.
	 */
	public ServerCommunication(ReplicaGroupManager groupManager, LinkedBlockingQueue<SystemMessage> incomingQueue) throws IOException {
		this.groupManager = groupManager;
		this.self = groupManager.getCurrentView().getNode(groupManager.getNodeIdentifier());
		
		// Appending the node id gives each replica its own logger name.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + this.self.getIdentifier());
		this.incomingQueue = incomingQueue;
		this.connectionCount = new AtomicInteger(0);
		
		this.tlsServerSocket = new SocketConnector(groupManager.getConfiguration().getCommunicationConfiguration().setLocalSocketAddress())
				.openServerSocket(
						groupManager.getCurrentView().getNode(this.self),
						groupManager.getConfiguration().getSecurityConfiguration().getSSLTLSProtocolVersion(), 
						groupManager.getConfiguration().getSecurityConfiguration().getEnabledCiphers(),
						groupManager.getConfiguration().getSecurityConfiguration().getSSLTLSKeyStore(),
						groupManager.getConfiguration().getSecurityConfiguration().getSSLTLSKeyStorePassword());
		this.tlsServerSocket.setReuseAddress(true);
		
		this.isRunning = new AtomicBoolean(false);
	}
	
	@Override
	public void run() {
		// Set here rather than in the constructor, so isRunning reports true only once the accept
		// loop has begun.
		isRunning.set(true);
		
		while (isRunning.get()) {
			SSLSocket newSocket = null;
			try {
				// Blocks until a peer connects; close shuts the server socket, which makes this
				// throw, and because isRunning is already false the loop then ends.
				newSocket = (SSLSocket) tlsServerSocket.accept();
				newSocket.setReuseAddress(true);
				newSocket.setTcpNoDelay(true);
				
				// The peer must first send its replica id as a big-endian four-byte int, and this
				// read blocks until those bytes arrive.
				NodeIdentifier remoteNode = NodeIdentifier.replica(new DataInputStream(newSocket.getInputStream()).readInt());
				
				// Active or passive members get the shared connection for that node, so a
				// reconnecting peer's socket goes to the existing object if one is registered.
				if (groupManager.getCurrentView().isAnyMember(remoteNode)) {
					logger.info("{} received connection from {}. Establishing connection.", self, remoteNode);
					LocatedNodeIdentifier remote = groupManager.getCurrentView().getNode(remoteNode);
					FlexibleServerConnection connection = getConnection(remote);
					connection.establishSocketConnection(newSocket);
				} else if (groupManager.getCurrentView().isAvailable(remoteNode)) {
					logger.warn("{} is not on active or passive view, but known. Storing as pending connection!", remoteNode);
					LocatedNodeIdentifier remote = groupManager.getCurrentView().getNode(remoteNode);
					FlexibleServerConnection connection = storePendingConnection(remote);
					connection.establishSocketConnection(newSocket);
				} else {
					logger.warn("{} is not on any view. Closing socket!", remoteNode);
					newSocket.close();
				}
			} catch (IOException cause) {
				// Any IO failure, including a failed id read from a single peer, is logged and
				// that socket closed, but the loop keeps accepting while isRunning is true.
				logger.error(String.format("%s on %s cannot accept further connections!", getClass().getSimpleName(), self), cause);
				if (newSocket != null) {
					try {
						newSocket.close();
					} catch (IOException ignore) {
						logger.debug("Failed to close socket.", ignore);
					}
				}
			}
		}
		logger.info("{} on {} finished its work.", getClass().getSimpleName(), self);
	}
	
	public boolean isRunning() {
		return isRunning.get();
	}
	
	@Override
	public void close() throws IOException {
		logger.info("Closing {} on {}!", getClass().getSimpleName(), self);
		// Cleared before the sockets close so that the accept loop, woken by the resulting
		// exception, exits instead of accepting again.
		this.isRunning.set(false);
		tryCloseSockets();
	}
	
	/**
	 * Closes the listening socket first so no new peer is attached while the existing connections
	 * are being closed and cleared.
	 */
	protected void tryCloseSockets() throws IOException {
		if(this.tlsServerSocket != null) this.tlsServerSocket.close();
		closeConnections();
	}
	
	/**
	 * Closes every active connection and empties the map under connectionsLock, iterating a
	 * snapshot of the keys; pending connections are left untouched.
	 */
	public void closeConnections() {
		logger.info("Closing {} connections on {}.", this.connections.size(), self);
		connectionsLock.lock();
		for (LocatedNodeIdentifier node : new ArrayList<>(this.connections.keySet())) {
			this.connections.get(node).close();
		}
		try {
			this.connections.clear();
		} finally {
			connectionsLock.unlock();
		}
	}
	
	/**
	 * Reads the active map without taking connectionsLock.
	 */
	public boolean contains(NodeIdentifier node) {
		return connections.containsKey(node);
	}
	
	public FlexibleServerConnection getConnection(NodeIdentifier node) {
		return connections.get(node);
	}
	
	/**
	 * Lookup-or-create for view members: returns null for a node in no view, otherwise creates and
	 * registers a connection under the lock if none exists, so concurrent callers for one node
	 * receive the same object.
	 */
	public FlexibleServerConnection getConnection(LocatedNodeIdentifier node) {
		if (!groupManager.getCurrentView().isAnyMember(node)) {
			logger.warn("Node {} is no member of any view!", node);
			return null;
		}
		connectionsLock.lock();
		try {
			if (!connections.containsKey(node)) {
				FlexibleServerConnection connection = new FlexibleServerConnection(groupManager, node, this, incomingQueue);
				connections.put(node, connection);
			}
			return connections.get(node);
		} finally {
			connectionsLock.unlock();
		}
	}
	
	/**
	 * Always builds a new connection and registers it under the node, replacing any earlier
	 * pending entry for that node.
	 */
	public FlexibleServerConnection storePendingConnection(LocatedNodeIdentifier node) {
		FlexibleServerConnection connection = new FlexibleServerConnection(groupManager, node, this, incomingQueue);
		pendingConnectionsLock.lock();
		try {
			pendingConnections.put(node, connection);
		} finally {
			pendingConnectionsLock.unlock();
		}
		return connection;
	}
	
	/**
	 * Initial setup for a view: new connections are built with the four-argument constructor, and
	 * when await is true the call blocks on the quorum latch.
	 */
	public void initializeGroupConnections(boolean await) {
		updateGroupConnections(await, true, false);
	}
	
	public void updateGroupConnections(boolean await, boolean initiateConnection) {
		updateGroupConnections(await, false, initiateConnection);
	}
	
	/**
	 * Runs the update without waiting and without asking new connections to initiate.
	 */
	public void closeOutdatedGroupConnections() {
		updateGroupConnections(false, false, false);
	}
	
	/**
	 * Runs the update, asks new connections to initiate, and blocks until the quorum latch reaches
	 * zero.
	 */
	public void initiateNewGroupConnections() {
		updateGroupConnections(true, false, true);
	}
	
	/**
	 * Await blocks on whatever latch is current, so when the view is unchanged it waits on the
	 * latch from the previous update; an interruption restores the thread's interrupt flag and
	 * returns.
	 */
	protected void updateGroupConnections(boolean await, boolean isInitialSynchronization, boolean initiateConnection) {
		logger.info("Updating group connections {}.", self);
		doUpdateGroupConnections(isInitialSynchronization, initiateConnection);
		
		if (await) {
			logger.info("Waiting for {} connections.", connectionSynchronization.getCount());
			try {
				connectionSynchronization.await();
			} catch (InterruptedException cause) {
				logger.warn("{} was interrupted waited for group connections!", self);
				Thread.currentThread().interrupt();
			}
		}
	}
	
	protected void doUpdateGroupConnections(boolean isInitialSynchronization, boolean initiateConnection) {
		// Comparing view indexes makes repeated calls for the same installed view a no-op that
		// leaves the connections and the latch untouched.
		if (currentView != null && currentView.getIndex().equals(groupManager.getCurrentView().getIndex())) {
			logger.info("Skipping group connection update on {}, since view {} did not change!", self, currentView.getIndex());
			return;
		}
		
		logger.error("Group connections on {} before update in view {}. {}", self,
				currentView != null ? currentView.getIndex() : -1, toString());
		
		ReconfigurableStandbyGroupView nextView = groupManager.getCurrentView();
		if (nextView.isAnyMember(self)) {
			// With a majority quorum of 3, for example, the latch opens after self plus two peers
			// have been counted, whether those peers were already connected or connect later.
			connectionSynchronization = new CountDownLatch(nextView.getFaultTolerance().getMajorityQuorum());
		} else {
			// A node outside the new view has nothing to wait for, so its latch starts open.
			connectionSynchronization = new CountDownLatch(0);
		}
		
		logger.info("Updating group connections on {} from view {} to view {}.", self,
				this.currentView != null ? this.currentView.getIndex() : -1, nextView.getIndex());
		
		// Connections are created while the locks are held, but initiating them waits until both
		// locks are released and currentView has been updated.
		List<FlexibleServerConnection> connectionsToInitialize = new ArrayList<>();
		connectionsLock.lock();
		pendingConnectionsLock.lock();
		try {
			// If this node is no longer in the view, every active connection is closed and
			// removed; pending connections are kept.
			if (!nextView.isAnyMember(self)) {
				for (LocatedNodeIdentifier oldNode : new ArrayList<>(connections.keySet())) {
					logger.error("Socket for {} needs to be closed.", oldNode);
					connections.get(oldNode).close();
					connections.remove(oldNode);
				}
			} else {
				// Existing connections to nodes still in the view are kept: a disconnected one is
				// told to reconnect, and a live one counts toward the quorum at once. Connections
				// to nodes that left are closed and removed.
				for (LocatedNodeIdentifier oldNode : new ArrayList<>(connections.keySet())) {
					if (nextView.isAnyMember(oldNode)) {
						// Reset disconnected connection.
						if (!connections.get(oldNode).isConnected()) {
							logger.debug("Socket for {} needs to be reset.", oldNode);
							connections.get(oldNode).reconnect();
						} else {
							logger.debug("Socket for {} still connected.", oldNode);
							connectionSynchronization.countDown();
						}
					} else {
						// Close no longer required connections.
						logger.error("Socket for {} needs to be closed.", oldNode);
						connections.get(oldNode).close();
						connections.remove(oldNode);
					}
				}
				
				// Need to establish the following connections.
				
				for (LocatedNodeIdentifier newNode : nextView.getAllNodes()) {
					if (newNode.equals(self)) {
						logger.debug("Skipping own conenction.", newNode);
						connectionSynchronization.countDown();
					} else if (pendingConnections.containsKey(newNode)) {
						logger.debug("Connection to {} was pending.", newNode);
						FlexibleServerConnection connection =  pendingConnections.remove(newNode);
						connections.put(newNode, connection);
						if (!connections.get(newNode).isConnected()) {
							logger.debug("Socket for {} needs to be reset.", newNode);
							connections.get(newNode).reconnect();
						} else {
							logger.debug("Socket for {} still connected.", newNode);
							connectionSynchronization.countDown();
						}
					} else if (!connections.containsKey(newNode)) {
						logger.error("Socket for {} needs to be established.", newNode);
						FlexibleServerConnection connection = null;
						// The initial setup uses the four-argument constructor, while later
						// updates also pass initiateConnection.
						if (isInitialSynchronization) {
							connection = new FlexibleServerConnection(groupManager, newNode, this, incomingQueue);
							connections.put(newNode, connection);
							connectionsToInitialize.add(connection);
						} else {
							connection = new FlexibleServerConnection(groupManager, newNode, this, incomingQueue,
									initiateConnection);
							connections.put(newNode, connection);
							connectionsToInitialize.add(connection);
						}
					}
				}
			}
		} finally {
			pendingConnectionsLock.unlock();
			connectionsLock.unlock();
		}
		// Recorded only after the maps are updated, so a later call with the same view index is
		// skipped.
		this.currentView = nextView;
		
		logger.error("Group connections on {} after update in view {}. {}", self, nextView.getIndex(), toString());
		logger.error("Initializing {} connections: {}", connectionsToInitialize.size(), connectionsToInitialize);
		// Each new connection is started outside the locks, and the latch counts it only when
		// onConnectionEstablished is called for it.
		for (FlexibleServerConnection connection : connectionsToInitialize) {
			connection.initiateConnection();
		}
		logger.error("Finished connection initiation.");
	}
	
	/**
	 * True once the latch of the last update that was not skipped has reached zero; false before
	 * any update.
	 */
	public boolean isConnected() {
		return connectionSynchronization != null && connectionSynchronization.getCount() == 0L;
	}
	
	/**
	 * Blocks on the current latch; throws IllegalStateException if no update has run yet and
	 * restores the interrupt flag if the wait is interrupted.
	 */
	public void waitUntilConnected() {
		if (connectionSynchronization == null) throw new IllegalStateException("No connection synchronization ongoing!");
		
		try {
			connectionSynchronization.await();
		} catch (InterruptedException cause) {
			logger.warn("{} was interrupted waited for group connections!", self, cause);
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void onConnectionDisconnected(FlexibleServerConnection connection) {
		// Only connections that report they were connected decrement the count, and their state is
		// reset afterwards.
		if (connection.wasConnected()) {
			this.connectionCount.decrementAndGet();
			connection.resetConnectionState();
		}
		logger.info("{} disconnected from {}. Currently {} connected nodes.", self, connection.getRemote(), connectionCount.get());
	}
	
	@Override
	public void onConnectionEstablished(FlexibleServerConnection connection) {
		// Connections from nodes outside the current view, or any that arrive before an update has
		// created a latch, neither count toward the quorum nor raise connectionCount; further
		// count-downs once the latch is at zero have no effect.
		if (connectionSynchronization != null && groupManager.getCurrentView().isAnyMember(connection.getRemote())) {
			connectionSynchronization.countDown();
			connectionCount.incrementAndGet();
		}
		logger.info("{} established connection to {}. Currently {} connected nodes.", self, connection.getRemote(), connectionCount.get());
	}
	
	@Override
	public String toString() {
		// Lists active and then pending connections, taking each map's lock in turn rather than
		// both together.
		StringBuilder sb = new StringBuilder(String.format("%s%d", getClass().getSimpleName(), self.getIdentifier()));
		sb.append(String.format("%n%s connections[%n", self.getName()));
		connectionsLock.lock();
		try {
			for (FlexibleServerConnection connection : connections.values()) {
				sb.append(String.format("   - %s%n", connection.toString()));
			}
		} finally {
			connectionsLock.unlock();
		}
		sb.append(String.format("], pending[%n"));
		pendingConnectionsLock.lock();
		try {
			for (FlexibleServerConnection connection : pendingConnections.values()) {
				sb.append(String.format("   - %s%n", connection.toString()));
			}
		} finally {
			pendingConnectionsLock.unlock();
		}
		sb.append("]");
		return sb.toString();
	}
	
	/** Send logic. **/
	
	protected byte[] serializeMessages(SystemMessage message) {		
		// Java-serializes the message into a new byte array; returns null on failure, and the
		// public send methods then send nothing.
		try (ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bOut)) {
			oos.writeObject(message);
			return bOut.toByteArray();
		} catch (IOException cause) {
			logger.error(String.format("Failed to serialize message %s.", message.toString()), cause);
			return null;
		}
	}
	
	/**
	 * Unlocked lookup that requires the target to have an active connection.
	 */
	protected void send(NodeIdentifier target, byte[] bytes) {
		connections.get(target).send(bytes);
	}
	
	protected void sendToSelf(SystemMessage message) {
		// Local delivery sets authenticated directly before the message enters the incoming queue;
		// put blocks while a bounded queue is full, and an interruption drops the message with
		// only a log entry.
		message.authenticated = true;
		try {
			incomingQueue.put(message);
			logger.debug("{} delivers its own {} message.", self, message.getClass().getSimpleName());
		} catch (InterruptedException ignore) {
			logger.warn("Interruption while inserting message into inqueue.", ignore);
		}
	}
	
	/**
	 * Prefers an active connection even for self; only when there is none is a self-addressed
	 * message queued locally, and other targets without a connection are logged and dropped.
	 */
	protected void send(NodeIdentifier target, SystemMessage message, byte[] bytes) {
		FlexibleServerConnection connection;
		connectionsLock.lock();
		try {
			connection = connections.get(target);
		} finally {
			connectionsLock.unlock();
		}
		if (connection != null) {
			logger.debug("{} sends a {} message to replica {}.", self, message.getClass().getSimpleName(), target);
			connection.send(bytes);
		} else if (target.equals(self)) {
			logger.debug("{} sends a {} message to myself.", self, message.getClass().getSimpleName());
			sendToSelf(message);
		} else {
			logger.error("{} cannot send message {} to {}, since there is no connection!", self, message, target);
		}
	}
	
	public void send(NodeIdentifier target, SystemMessage message) {
		byte[] messageBytes = serializeMessages(message);
		if(messageBytes == null) return;
		send(target, message, messageBytes);
	}
	
	/**
	 * Serializes once and reuses the same bytes for every target; shuffling a copy leaves the
	 * caller's list in its order while the send order varies between calls.
	 */
	public void send(List<? extends NodeIdentifier> targets, SystemMessage message) {
		byte[] messageBytes = serializeMessages(message);
		if (messageBytes == null) return;
		
		List<NodeIdentifier> shuffledTargets = new ArrayList<>(targets);
		Collections.shuffle(shuffledTargets);
		for (NodeIdentifier target : shuffledTargets) {
			send(target, message, messageBytes);
		}
	}
}
