/*
 * Builds the Netty pieces for the server side of client connections. Each call to getDecoder or
 * getEncoder creates a new instance tied to the local node identifier, which is read from the
 * group manager. Every decoder shares the session table and read-write lock handed in at
 * construction. getHandler returns the one ClientCommunication instance every time.
 */
package jallavex.communication.client.netty;

import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FlexibleNettyServerPipelineFactory {

    ClientCommunication handler;
    ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessionTable;
    ReplicaGroupManager groupManager;
    ReentrantReadWriteLock sessionLock;

    public FlexibleNettyServerPipelineFactory(
            ClientCommunication handler,
            ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessionTable,
            ReplicaGroupManager scenery, ReentrantReadWriteLock lock) {

        this.handler = handler;
        this.sessionTable = sessionTable;
        this.groupManager = scenery;
        this.sessionLock = lock;
    }

    public ByteToMessageDecoder getDecoder() {
        // A new decoder is created on every call because Netty's ByteToMessageDecoder keeps
        // per-channel buffered state and cannot be shared between pipelines.
        return new FlexibleNettyMessageDecoder(this.groupManager.getNodeIdentifier(), false, this.sessionTable, this.sessionLock);
    }

    public MessageToByteEncoder<TOMMessage> getEncoder() {
        return new FlexibleNettyMessageEncoder(this.groupManager.getNodeIdentifier());
    }

    public SimpleChannelInboundHandler<TOMMessage> getHandler() {
        // The same handler object is returned for every pipeline, so ClientCommunication must be
        // usable by many channels at once.
        return this.handler;
    }

}
