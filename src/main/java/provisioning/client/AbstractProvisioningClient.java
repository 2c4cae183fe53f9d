/*
 * Client-side handle on one backend: connect obtains a ProvisioningBackend from a connector, and
 * wake and attach calls go to it with this client's identifier. The backend field is the
 * connection state: non-null means connected. Without a connection, wakeNode and attachNode return
 * an already cancelled future instead of throwing. close disconnects if needed and logs a
 * disconnection failure rather than propagating it.
 */
package provisioning.client;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.ProvisioningResult;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.backend.ProvisioningBackend;
import provisioning.model.BackendConnectionException;
import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeState;
import provisioning.tasks.WakeNodeFuture;

/**
 * Provisioning client that connects to a provisioning backend.
 */
public class AbstractProvisioningClient implements ProvisioningClient {

    protected final Logger logger;

    /** Identifier of this client. */
    protected final NodeIdentifier identifier;

    /** Identifier of the backend to which this client connects */
    protected final LocationIdentifier backendIdentifier;

    /** Connection to the backend, null while disconnected. */
    protected ProvisioningBackend backend;
    protected boolean isRunning;

    public enum State {
        PREPARED, CONNECTING, CONNECTED, CLOSED;
    }

    public AbstractProvisioningClient(NodeIdentifier identifier, LocationIdentifier backendIdentifier) {
        this.identifier = ObjectArguments.objectNotNull(identifier);
        // The logger name is the canonical class name with the identifier appended directly, with
        // no separator.
        this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + identifier.getIdentifier());

        this.backendIdentifier = ObjectArguments.objectNotNull(backendIdentifier);

        isRunning = false;
    }

    public static class OrchestratorThreadFactory implements ThreadFactory {

        private final AtomicInteger count = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            // incrementAndGet makes the first thread OrchestratorExecutorThread-1, the second -2.
            return new Thread(r, String.format("OrchestratorExecutorThread-%d", this.count.incrementAndGet()));
        }
    }

    @Override
    public void connect(BackendConnector connector) throws BackendConnectionException {

        // A second connect without disconnect throws rather than replacing the existing backend.
        if (isConnected()) {
            throw new BackendConnectionException("Client still connected! Disconnect before opening a new connection!");
        }

        // If the connector throws, the assignment is skipped and backend stays null.
        backend = connector.connect();
    }

    @Override
    public void disconnect() throws BackendConnectionException {
        if (backend != null) {
            backend.close();
        }

        // Reached only when close returns normally; afterwards isConnected reports false.
        backend = null;
    }

    @Override
    public boolean isConnected() {
        return backend != null;
    }

    @Override
    public WakeNodeFuture wakeNode(int optimizationIteration, LocationOptimizationPlan optimizationPlan) {

        if (!isConnected()) {
            WakeNodeFuture future = new WakeNodeFuture(optimizationPlan.getAuthor(), optimizationPlan);
            // A pre-cancelled future lets callers handle a missing connection through the future's
            // state alone.
            future.cancel(true);
            return future;
        }

        // The client's own identifier is passed along, so callers supply only the iteration and
        // the plan.
        return backend.wakeNode(identifier, optimizationIteration, optimizationPlan);
    }

    @Override
    public AttachNodeFuture attachNode(int optimizationIteration, AttachNodeState state) {
        if (!isConnected()) {
            AttachNodeFuture future = new AttachNodeFuture(state.getIssuer(), state);
            future.cancel(true);
            return future;
        }

        return backend.attachNode(identifier, optimizationIteration, state);
    }

    @Override
    public Future<LocatedNodeIdentifier> deploy(int optimizationIteration, NodeIdentifier node) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Future<ProvisioningResult> undeploy(int optimizationIteration, NodeIdentifier node) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public void close() {

        logger.info("Closing provisioning client {}.", identifier.getName());

        // On a disconnected client, close only writes the log line.
        if (isConnected()) {
            try {
                disconnect();
            } catch (BackendConnectionException cause) {
                // Logged and swallowed, so close never throws BackendConnectionException.
                logger.error("Disconnecting connected backend failed!", cause);
            }
        }
    }

    @Override
    public NodeIdentifier getIdentifier() {
        return identifier;
    }

    /** Identifier of the backend */
    @Override
    public LocationIdentifier getBackend() {
        return backendIdentifier;
    }
}
