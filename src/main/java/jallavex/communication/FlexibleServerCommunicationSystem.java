package jallavex.communication;

import jallavex.communication.client.CommunicationSystemServerSide;
import jallavex.communication.client.RequestReceiver;
import jallavex.communication.client.netty.ClientCommunication;
import jallavex.communication.server.ServerCommunication;
import jallavex.communication.server.ServersCommunicationLayer;
import jallavex.consensus.roles.Acceptor;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.TomLayer;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Addresses nodes by NodeIdentifier instead of int ids. The deprecated members come from
 * ServerCommunicationSystem.
 */
public interface FlexibleServerCommunicationSystem extends ServerCommunicationSystem, Closeable {

    ClientCommunication getClientCommunication();

    ServerCommunication getServerCommunication();

    /**
     * Starts the communication system.
     */
    @Override
    void start();

    /**
     * Stops message handling while connections and queued messages are kept; resume continues from
     * there.
     */
    void pause();

    void resume();

    /**
     * Replaces the handler and receiver, and restarts incoming processing with them.
     */
    void reset(FlexibleMessageHandler messageHandler, RequestReceiver requestReceiver) throws IOException;

    /**
     * Stops incoming processing and drops the handler, the receiver and any queued messages.
     */
    void reset() throws IOException;

    boolean isRunning();

    void closeOutdatedGroupConnections();

    void initiateNewGroupConnections();

    /**
     * Attaching a handler while a queue processor is still attached may be refused.
     */
    void setMessageHandler(FlexibleMessageHandler messageHandler);

    /**
     * Sends message to the single target
     *
     * @param target the target groupMember
     * @param message the SystemMessage to be sent
     */
    void send(NodeIdentifier target, SystemMessage message);

    /**
     * Sends message to the specified targets
     *
     * @param targets The targets the message is sent to
     * @param message the SystemMessage to be sent
     */
    void send(List<? extends NodeIdentifier> targets, SystemMessage message);

    @Override
    void setRequestReceiver(RequestReceiver requestReceiver);

    @Override
    @Deprecated
    void shutdown();

    @Override
    @Deprecated
    void setAcceptor(Acceptor acceptor);

    @Override
    @Deprecated
    void setTOMLayer(TomLayer tomLayer);

    @Override
    @Deprecated
    void send(int[] targets, SystemMessage msg);

    /**
     * Gets the interface to the servers
     * @return the ServersCommunicationLayer
     */
    @Override
    @Deprecated
    ServersCommunicationLayer getServersConn();

    /**
     * Gets the interface to the clients
     * @return the CommunicationSystemServerSide
     */
    @Override
    @Deprecated
    CommunicationSystemServerSide getClientsConn();

    @Override
    @Deprecated
    SecretKey getSecretKey(int id);

    @Override
    @Deprecated
    void join() throws InterruptedException;

    @Override
    @Deprecated
    void joinViewReceived();

}
