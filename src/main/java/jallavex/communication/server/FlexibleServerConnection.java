/*
 * Maintains one TLS socket link between this replica and one remote replica: outgoing byte arrays
 * wait in a bounded queue, and received messages go into an inbound queue supplied by the caller.
 * Only the side with the higher identifier dials out, through a ConnectorThread; the other side
 * waits until establishSocketConnection or reconnect(SSLSocket) hands it a socket. Each socket
 * gets a fresh sender and receiver thread pair sharing one isConnected flag object. On reconnect,
 * the old flag is cleared and a new one is created, so the old pair sees false while the new pair
 * sees true. connectLock guards the socket and stream fields, and receiveLock guards swapping the
 * inbound queue.
 */
package jallavex.communication.server;

import jallavex.UncheckedJallaVexException;
import jallavex.communication.SystemMessage;
import jallavex.communication.server.task.ConnectorThread;
import jallavex.communication.server.task.ReceiverThread;
import jallavex.communication.server.task.SenderThread;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.util.SocketLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexibleServerConnection implements ServerConnection {

    /**
     * Shared by all connections; initiateConnection takes a new value per dial attempt with
     * getAndIncrement, and connectHandler passes the current value to its threads.
     */
    protected static final AtomicInteger connectionIndex = new AtomicInteger(0);

    public static final long SENDER_POLL_TIME_MS = 500;
    /**
     * DataOutputStream.write(int) sends only the low eight bits, so this goes out as the single
     * byte 0xFF.
     */
    public static final int TERMINATION_SIGNAL = -1;
    protected static final long RECONNECT_WAIT_TIME_MS = 2_000;
    protected static final String SECRET = "PLACEHOLDER_SECRET";

    protected final Logger logger;

    protected final LocatedNodeIdentifier self;
    protected final LocatedNodeIdentifier remote;

    /**
     * Supplies this node's identifier, the current view and the configured out queue size.
     */
    protected ReplicaGroupManager groupManager;

    /**
     * Fixed at construction; when false, initiateConnection and reconnect only log and leave
     * dialling to the remote side.
     */
    protected final boolean initiateConnection;
    protected final SocketConnectionListener connectionListener;

    /**
     * Bounded by the configured size; send drops data instead of blocking once it is full.
     */
    protected final LinkedBlockingQueue<byte[]> outQueue;
    /**
     * Not final because update swaps it while holding receiveLock.
     */
    protected LinkedBlockingQueue<SystemMessage> inQueue;
    /**
     * Also handed to each ReceiverThread, and held by update for the whole drain, transfer and
     * swap.
     */
    protected final Lock receiveLock = new ReentrantLock();

    /* Connection */
    protected SSLSocket socket;
    protected DataOutputStream socketOutStream;
    protected DataInputStream socketInStream;

    /**
     * Stays empty until a non-null socket is stored; appended to toString output.
     */
    protected String connectionDetails = "";

    /* Flags */
    protected final Lock connectLock = new ReentrantLock();
    protected final Condition connection = connectLock.newCondition();
    /**
     * Starts true; close and informAboutClose clear it, after which onError no longer closes or
     * redials.
     */
    protected final AtomicBoolean isRunning;
    
    // connect or reconnect
    protected AtomicBoolean wasConnected; 
    /**
     * connectHandler replaces this object instead of only resetting it, so each thread pair keeps
     * its own flag.
     */
    protected AtomicBoolean isConnected;

    public FlexibleServerConnection(ReplicaGroupManager groupManager, LocatedNodeIdentifier remote, SocketConnectionListener connectionListener, LinkedBlockingQueue<SystemMessage> inQueue) {
        // Example: self 3 and remote 1 give true, so this side dials; self 1 and remote 3 give
        // false, so it waits.
        this(groupManager, remote, connectionListener, inQueue, hasToInitiateTheConnection(groupManager.getNodeIdentifier(), remote));
    }

    public FlexibleServerConnection(ReplicaGroupManager groupManager, LocatedNodeIdentifier remote, SocketConnectionListener connectionListener, LinkedBlockingQueue<SystemMessage> inQueue, boolean initiateConnection) {
        this.groupManager = groupManager;
        this.self = groupManager.getCurrentView().getNode(groupManager.getNodeIdentifier());
        this.remote = remote;
        // The logger name ends with both identifiers, for example "3::1", so each link logs under
        // its own category.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + this.self.getIdentifier() + "::" + remote.getIdentifier());

        this.initiateConnection = initiateConnection;
        this.connectionListener = connectionListener;
        this.inQueue = inQueue;
        this.outQueue = new LinkedBlockingQueue<>(groupManager.getConfiguration().getCommunicationConfiguration().getOutQueueSize());

        this.isRunning = new AtomicBoolean(true);
        this.isConnected = new AtomicBoolean(false);
        this.wasConnected = new AtomicBoolean(false);
    }

    /**
     * Exactly one side of a pair dials as long as the identifiers differ; equal identifiers make
     * neither side initiate.
     */
    public static boolean hasToInitiateTheConnection(NodeIdentifier self, NodeIdentifier remote) {
        return self.getIdentifier() > remote.getIdentifier();
    }

    public void update(LinkedBlockingQueue<SystemMessage> inQueue) {
        // cache received messages
        List<SystemMessage> cachedMessages = new ArrayList<>();

        receiveLock.lock();
        try {
            // drain messages into cache
            this.inQueue.drainTo(cachedMessages);
            // transfer all unprocessed messages to new queue
            inQueue.addAll(cachedMessages);
            // set new inqueue
            this.inQueue = inQueue;
            // start sender and receiver again
            this.connectHandler();
        } finally {
            receiveLock.unlock();
        }
    }

    public void establishSocketConnection(SSLSocket socket) {
        // Runs before the lock is taken, so the toString output in the log lines below already
        // shows both endpoints.
        storeConnectionDetails(socket);
        SocketLogger.debug("Trying to establish connection {}.", toString());
        connectLock.lock();
        SocketLogger.info("Establish connection {}.", toString());
        try {
            // The lock is already held, so this early return still releases it in the finally
            // block.
            if (socket == null) {
                logger.warn("{} cannot establish connection with {}. Socket is null!", self, remote);
                return;
            }
            this.socket = socket;
            this.socketOutStream = new DataOutputStream(socket.getOutputStream());
            this.socketInStream = new DataInputStream(socket.getInputStream());

            // create reader and writer threads 
            connectHandler();
            // notify listener about the new connection
            connectionListener.onConnectionEstablished(this);
        } catch (IOException cause) {
            // If opening a stream fails, no threads start and the listener is not notified.
            logger.error("{} failed to establish socket connection to replica {}!", self, remote, cause);
        } finally {
            connectLock.unlock();
        }
    }

    protected void connectHandler() {
        // activate connection flags
        isConnected.set(false);
        wasConnected.set(true);
        isConnected = new AtomicBoolean(true);

        // start threads
        new SenderThread(self, FlexibleServerConnection.connectionIndex.get(), remote, isConnected, outQueue, this, socketOutStream)
                .start();
        new ReceiverThread(self, FlexibleServerConnection.connectionIndex.get(), remote, isConnected, inQueue, this, socketInStream, this.receiveLock)
                .start();
    }

    public void initiateConnection() {
        // The passive side never dials; it relies on the remote calling in.
        if (!initiateConnection) {
            logger.warn("{} cannot initiate connection to replica {}, since it has to wait for the connection to be established by {}.", self, remote, remote);
            SocketLogger.warn("{} cannot initiate connection to replica {}, since it has to wait for the connection to be established by {}.", self, remote, remote);
            return;
        }
        SocketLogger.warn("{} initiates connection to replica {}.", self, remote);
        // The connector gets connectLock and this connection, and stops seeing work once isRunning
        // is false.
        new ConnectorThread(self, FlexibleServerConnection.connectionIndex.getAndIncrement(), remote, isRunning, groupManager, this, connectLock).start();
    }

    public boolean isConnected() {
        // The null check guards isConnected, which is not final.
        return isConnected != null && isConnected.get();
    }

    public boolean shouldBeConnected() {
        return this.groupManager.getCurrentView().isAnyMember(self);
    }

    public boolean wasConnected() {
        // Set to true on every connectHandler call; only resetConnectionState clears it.
        return wasConnected.get();
    }

    public void resetConnectionState() {
        wasConnected.set(false);
    }

    public void informAboutClose() {
        // Marks the link stopped without closing the socket, unlike close.
        isRunning.set(false);
        isConnected.set(false);
    }

    public void close() {
        isRunning.set(false);
        logger.error("{} closes connection to {}.", self, remote);
        closeSocket();
    }

    public void onError(IOException cause) {
        // compareAndSet lets only the first error in a connected period close and redial; later
        // errors from the same pair find false and return.
        if (isRunning.get() && isConnected.compareAndSet(true, false)) {
            closeSocket();
            reconnect();
        }
    }

    /**
     * Called from closeSocket with connectLock held; a write failure is only logged, so closing
     * continues.
     */
    protected void sendTerminationSignal() {
        logger.error("{} sends termination signal to {} output stream.", self, socketOutStream == null ? "closed" : "open");
        if (socketOutStream != null) {
            try {
                socketOutStream.write(TERMINATION_SIGNAL);
                socketOutStream.flush();
            } catch (IOException cause) {
                logger.warn("Sending termination signal failed!", cause);
            }
        }
    }

    protected void closeSocket() {
        // Cleared before the lock is taken, so the running thread pair sees the disconnect even
        // while another thread holds connectLock.
        isConnected.set(false); 
        // The listener is notified on every call, even when no socket is open.
        connectionListener.onConnectionDisconnected(this);
        SocketLogger.debug("Trying to close connection {}.", toString());
        connectLock.lock();
        try {
            if (socket != null) {
                SocketLogger.info("Closing connection {}.", toString());

                sendTerminationSignal();

                if (socketInStream != null) {
                    socketInStream.close();
                }
                if (socketOutStream != null) {
                    socketOutStream.close();
                }
                socket.close();
            }
        } catch (IOException cause) {
            logger.error("{} failed to close socket to replica {}!", self, remote, cause);
        } finally {
            // The fields are nulled in finally, so even a failed close leaves no stale streams
            // behind.
            socket = null;
            socketOutStream = null;
            socketInStream = null; 
            connectLock.unlock();
        }
        logger.error("{} closed Socket to replica {}.", self, remote);
    }

    public void reconnect() {
        // When stopped, the socket is closed first; the initiating side still goes on to start a
        // connector below.
        if (!isRunning.get()) {
            closeSocket();
        }

        if (initiateConnection) {
            initiateConnection();
        } else {
            logger.warn("{} cannot initiate connectionto replica {}, since it has to wait for the connection to be established by {}.", self, remote, remote);
        }
    }

    @Override
    public void reconnect(SSLSocket newSocket) {
        // check if socket is ok
        if (newSocket == null) {
            logger.warn("{} cannot establish connection with {}. Socket is null!", self, remote);
            return;
        }

        // close existing connection and threads without reconnecting
        if (isConnected.get()) {
            closeSocket();
        }

        // initialize new connection
        establishSocketConnection(newSocket);
    }

    @Deprecated
    @Override
    public void forceReconnect(SSLSocket newSocket) {
    }
    
    public LocatedNodeIdentifier getRemote() {
        return remote;
    }

    @Override
    public void shutdown() {
        close();
    }

    @Override
    public void send(byte[] data) {
        // offer returns at once; when the queue is full the data is lost and only logged at debug
        // level.
        if (!outQueue.offer(data)) { 
            logger.debug("Out queue for {} is full (message discarded).", remote);
        }
    }

    @Deprecated
    @Override
    public void ssltlsCreateConnection() throws IOException {
        
    }

    protected void storeConnectionDetails(SSLSocket socket) {
        if (socket != null) {
            // Produces the remote address and port, then the local address and port, joined by
            // "<>".
            connectionDetails = String.format(" [%s:%d<>%s:%d]", socket.getInetAddress().toString(), socket.getPort(), socket.getLocalAddress().toString(), socket.getLocalPort());
        }
    }

    @Override
    public String toString() {
        return String.format("%s %s <> %s, Connected: %b%s, Enabled: %b Queue: %s", this.getClass().getSimpleName(), self.getName(), remote.toString(), isConnected.get(), connectionDetails, isRunning.get(), outQueue).toString();
    }

    @Deprecated
    @Override
    public SecretKey getSecretKey() {
        // Always throws, so callers must get key material elsewhere.
        throw new UncheckedJallaVexException("Get your secret key somewhere else!");
    }

    @Deprecated
    @Override
    public int getRemoteId() {
        // Reads the identifier straight from the remote node given at construction.
        return remote.getIdentifier();
    }
}
