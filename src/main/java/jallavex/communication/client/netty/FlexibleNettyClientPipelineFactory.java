package jallavex.communication.client.netty;

import jallavex.group.management.ProxyGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Supplies the handlers for a client's channels to the replicas. Decoders run in client mode, so
 * they decode the replicas' replies without registering sessions.
 */
public class FlexibleNettyClientPipelineFactory {

    SimpleChannelInboundHandler<TOMMessage> handler;
    ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessionTable;
    ProxyGroupManager groupManager;
    ReentrantReadWriteLock sessionLock;

    public FlexibleNettyClientPipelineFactory(
            SimpleChannelInboundHandler<TOMMessage> handler,
            ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessionTable,
            ProxyGroupManager groupManager, ReentrantReadWriteLock lock) {

        this.handler = handler;
        this.sessionTable = sessionTable;
        this.groupManager = groupManager;
        this.sessionLock = lock;
    }

    /**
     * Returns a fresh decoder on each call, since Netty's ByteToMessageDecoder keeps per-channel
     * buffer state and cannot be shared between pipelines.
     */
    public ByteToMessageDecoder getDecoder() {
        return new FlexibleNettyMessageDecoder(this.groupManager.getNodeIdentifier(), true, this.sessionTable, this.sessionLock);
    }

    public MessageToByteEncoder<TOMMessage> getEncoder() {
        return new FlexibleNettyMessageEncoder(this.groupManager.getNodeIdentifier());
    }

    /**
     * Returns the same handler instance to every pipeline, so it is shared by all replica channels.
     */
    public SimpleChannelInboundHandler<TOMMessage> getHandler() {
        return this.handler;
    }

}
