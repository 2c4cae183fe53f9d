/*
 * Ties together server-to-server messaging and client request handling for one node. Server
 * traffic enters a bounded incoming queue that is handed to ServerCommunication, and a
 * ServerQueueProcessor drains that queue into the FlexibleMessageHandler; client traffic goes
 * through ClientCommunication, which is given the RequestReceiver. setMessageHandler and
 * setRequestReceiver must both be called before start, which launches the server, queue and client
 * threads. Outgoing messages are routed by type: TOMMessage instances use the client channel,
 * everything else the server channel. Several deprecated methods throw
 * UnsupportedOperationException.
 */
package jallavex.communication;

import jallavex.UncheckedJallaVexException;
import jallavex.communication.client.CommunicationSystemServerSide;
import jallavex.communication.client.RequestReceiver;
import jallavex.communication.client.netty.ClientCommunication;
import jallavex.communication.server.ServerCommunication;
import jallavex.communication.server.ServersCommunicationLayer;
import jallavex.consensus.roles.Acceptor;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.TomLayer;
import jallavex.tom.core.messages.TOMMessage;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the server-to-server communication system
 *
 */
public class DefaultFlexibleServerCommunicationSystem implements FlexibleServerCommunicationSystem {

    /**
     * Poll timeout passed to the queue processor; it is also the step at which a paused processor
     * rechecks its state, and roughly how often processOutOfContext runs while the queue stays
     * empty.
     */
    public static final long INCOMING_POLL_TIMEOUT_MS = 100L;

    protected final Logger logger;
    protected final NodeIdentifier self;
    protected final ReplicaGroupManager groupManager;

    protected final AtomicBoolean isEnabled;
    protected final AtomicBoolean isRunning;
    /**
     * Capacity comes from the configured in-queue size; the same queue object is given to
     * ServerCommunication and to each queue processor, and reset() clears it.
     */
    protected final LinkedBlockingQueue<SystemMessage> serverIncomingQueue;

    protected final ServerCommunication serverCommunication;
    protected final ClientCommunication clientCommunication;

    protected FlexibleMessageHandler messageHandler;
    /**
     * Created by setMessageHandler and set to null by close and reset(handler, receiver); start
     * refuses to run while it is null.
     */
    protected ServerQueueProcessor serverQueueProcessor;
    protected RequestReceiver requestReceiver;

    public DefaultFlexibleServerCommunicationSystem(ReplicaGroupManager groupManager) {
        this.groupManager = groupManager;
        this.self = groupManager.getNodeIdentifier();
        // The node identifier is appended to the logger name, so each node logs under its own
        // logger.
        logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
        serverIncomingQueue = new LinkedBlockingQueue<>(groupManager.getConfiguration().getCommunicationConfiguration().getInQueueSize());
        // Both channels are built eagerly, so an IOException here makes the constructor fail with
        // an unchecked exception instead of returning a half-built object.
        try {
            serverCommunication = new ServerCommunication(this.groupManager, serverIncomingQueue);
            clientCommunication = new ClientCommunication(this.groupManager);
        } catch (IOException cause) {
            throw new UncheckedJallaVexException("Could not initialize communication", cause);
        }
        this.isRunning = new AtomicBoolean(false);
        this.isEnabled = new AtomicBoolean(true);

        logger.info("Created {} on {}.", getClass().getSimpleName(), self);
    }

    @Override
    @Deprecated
    public void joinViewReceived() {
        throw new UnsupportedOperationException("View modifications with the trusted third party are not possible!");
    }

    @Override
    public void closeOutdatedGroupConnections() {
        serverCommunication.closeOutdatedGroupConnections();
    }

    @Override
    public void initiateNewGroupConnections() {
        serverCommunication.initiateNewGroupConnections();
    }

    @Override
    public void updateServersConnections() {
        serverCommunication.initializeGroupConnections(false);
    }

    @Override
    public void setMessageHandler(FlexibleMessageHandler messageHandler) {
        // Refused while a processor exists; close and reset(handler, receiver) null it first so
        // that a new handler can be installed.
        if (serverQueueProcessor != null) {
            throw new IllegalStateException("Previous queue processor still connected!");
        }
        this.messageHandler = messageHandler;
        this.serverQueueProcessor = new ServerQueueProcessor(self, INCOMING_POLL_TIMEOUT_MS, serverIncomingQueue, messageHandler);
    }

    @Override
    public void setRequestReceiver(RequestReceiver requestReceiver) {
        // Also handed to the client channel, so replacing the receiver here affects client
        // handling too.
        this.requestReceiver = requestReceiver;
        this.clientCommunication.setRequestReceiver(requestReceiver);
    }

    @Override
    @Deprecated
    public void setAcceptor(Acceptor acceptor) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    @Deprecated
    public void setTOMLayer(TomLayer tomLayer) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public void start() {
        logger.info("Starting {} on {}.", getClass().getSimpleName(), self);
        // getAndSet makes start idempotent: a second call while running only logs a warning.
        if (this.isRunning.getAndSet(true)) {
            logger.warn("{} is already running. Skipping start operation!", logIdentity());
            return;
        }
        // Requires setMessageHandler to have been called, since the queue processor is created
        // there.
        if (serverQueueProcessor == null) {
            throw new IllegalStateException("Message handler not initialized!");
        }
        // Threads are named after their role and node, e.g. ServerCommunication#3 and
        // QueueProcessor#3 for node 3.
        new Thread(serverCommunication, String.format("%s#%d", "ServerCommunication", self.getIdentifier())).start();
        new Thread(serverQueueProcessor, String.format("%s#%d", "QueueProcessor", self.getIdentifier())).start();
        // Group connections are initialized only after the server and queue threads are running;
        // updateServersConnections makes the same call with false instead of true.
        serverCommunication.initializeGroupConnections(true);

        // setRequestReceiver must also precede start; the client thread is launched last.
        if (requestReceiver == null) {
            throw new IllegalStateException("Message handler not initialized!");
        }
        new Thread(clientCommunication, String.format("%s#%d", "ClientCommunication", self.getIdentifier())).start();
    }

    /**
     * Yields for example Communication#3 for node 3; reset(handler, receiver) also uses it as the
     * new processor thread's name.
     */
    public String logIdentity() {
        return String.format("%s#%d", "Communication", self.getIdentifier());
    }

    @Override
    public void close() throws IOException {
        logger.info("Closing {} on {}.", getClass().getSimpleName(), self);
        // Only the first close after a start does work; a close without a prior start, or a
        // repeated close, only logs a warning.
        if (!this.isRunning.getAndSet(false)) {
            logger.warn("{} is already closed. Skipping close operation!", logIdentity());
            return;
        }
        // The processor is closed and nulled so that setMessageHandler can install a new one
        // later.
        serverQueueProcessor.close();
        serverQueueProcessor = null;
        // The finally block closes the server channel even if closing the client channel throws.
        try {
            clientCommunication.close();
        } finally {
            serverCommunication.close();
        }
    }

    @Override
    public void pause() {
        // Does nothing when no processor exists, for example after close.
        if (serverQueueProcessor != null) {
            serverQueueProcessor.pause();
        }
    }

    @Override
    public void resume() {
        this.serverQueueProcessor.resume();
    }

    @Override
    public boolean isRunning() {
        return this.isRunning.get();
    }

    @Override
    public void reset() throws IOException {
        // Stops the processor and drops handler, receiver and queued messages; unlike
        // reset(handler, receiver) it keeps the closed processor referenced and starts no new
        // thread.
        this.serverQueueProcessor.close();
        this.messageHandler = null;
        this.requestReceiver = null;
        this.serverIncomingQueue.clear();
    }

    @Override
    public void reset(FlexibleMessageHandler messageHandler, RequestReceiver requestReceiver) throws IOException {
        // Swaps in a new handler and receiver without stopping the server or client channels, and
        // unlike reset() it keeps queued messages for the new processor.
        logger.info("Resetting {} on {}.", getClass().getSimpleName(), self);
        this.messageHandler = null;
        this.requestReceiver = null;

        this.serverQueueProcessor.close();
        // Nulling the processor is required before setMessageHandler, which would otherwise throw
        // IllegalStateException.
        this.serverQueueProcessor = null;
        setMessageHandler(messageHandler);
        setRequestReceiver(requestReceiver);
        // The new processor needs its own thread because the old one's run loop ends once close
        // has cleared its running flag.
        new Thread(serverQueueProcessor, logIdentity()).start();
    }

    @Override
    @Deprecated
    public void shutdown() {
        try {
            // Delegates to close and only logs an IOException, so callers never see it.
            close();
        } catch (IOException ignore) {
            logger.warn(String.format("Shutdown of %s failed!", logIdentity()), ignore);
        }
    }

    @Override
    @Deprecated
    public void send(int[] targets, SystemMessage message) {
        throw new UncheckedJallaVexException("Use send(List<NodeIdentifier> targets, SystemMessage message).");
    }

    @Override
    public void send(List<? extends NodeIdentifier> targets, SystemMessage message) {
        // TOMMessage instances go over the client channel; every other system message goes over
        // the server channel.
        if (message instanceof TOMMessage) {
            this.clientCommunication.send(targets, (TOMMessage)message);
        } else {
            logger.debug(">>> Sending server message {} > {}: {}", self, targets, message);
            this.serverCommunication.send(targets, message);
        }
    }

    @Override
    public void send(NodeIdentifier target, SystemMessage message) {
        if (message instanceof TOMMessage) {
            this.clientCommunication.send(target, (TOMMessage)message);
        } else {
            logger.debug(">>> Sending server message {} > {}: {}", self, target, message);
            this.serverCommunication.send(target, message);
        }
    }

    @Override
    @Deprecated
    public ServersCommunicationLayer getServersConn() {
        return null;
    }

    @Override
    @Deprecated
    public CommunicationSystemServerSide getClientsConn() {
        // Returns the same object as getClientCommunication.
        return clientCommunication;
    }

    @Override
    public String toString() {
        // Delegates to the server channel's description.
        return serverCommunication.toString();
    }

    @Override
    @Deprecated
    public SecretKey getSecretKey(int id) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    @Deprecated
    public void join() throws InterruptedException {
        throw new UnsupportedOperationException("We don't do that here!");
    }

    @Override
    public ClientCommunication getClientCommunication() {
        return clientCommunication;
    }

    @Override
    public ServerCommunication getServerCommunication() {
        return serverCommunication;
    }
}
