/*
 * Client side of the Netty client-server link. It adds connecting to a replica by its numeric id,
 * using a given SecretKeyFactory, and removing a client by id.
 */
package jallavex.communication.client.netty;

import jallavex.communication.client.CommunicationSystemClientSide;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;

@ChannelHandler.Sharable
public interface NettyClientServerCommunicationSystemClientSide extends CommunicationSystemClientSide{

    /**
     * Returns the Netty future of the connection, so callers can wait on it or attach listeners.
     */
    public ChannelFuture connectToReplica(int replica, SecretKeyFactory fac)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException;

    public void removeClient(int clientId);

}
