package jallavex.communication;

import jallavex.communication.client.CommunicationSystemServerSide;
import jallavex.communication.client.RequestReceiver;
import jallavex.communication.server.ServersCommunicationLayer;
import jallavex.consensus.roles.Acceptor;
import jallavex.tom.core.TomLayer;

import javax.crypto.SecretKey;

/**
 * Communication system of a replica, addressing replicas and clients by their int ids.
 */
public interface ServerCommunicationSystem {

    void start();

    void shutdown();

    void join() throws InterruptedException;

    void joinViewReceived();

    void updateServersConnections();

    void setRequestReceiver(RequestReceiver requestReceiver);

    void setAcceptor(Acceptor acceptor);

    void setTOMLayer(TomLayer tomLayer);

    /**
     * Sends the message to every replica in targets.
     */
    void send(int[] targets, SystemMessage message);

    ServersCommunicationLayer getServersConn();

    CommunicationSystemServerSide getClientsConn();

    SecretKey getSecretKey(int id);

}
