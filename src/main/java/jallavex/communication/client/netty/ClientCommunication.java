/*
 * Accepts client connections on the replica's service address with Netty and passes each decoded
 * request to the request receiver set on this object. Replies are serialized once into the message
 * and written to the channel of the session recorded for the target client. The session table and
 * its read-write lock are handed to the pipeline factory, so the decoders and this class work on
 * the same map. Construction binds the socket but leaves accepting off until run enables it; run
 * then blocks until close closes the server channel, after which both event loop groups are shut
 * down.
 */
package jallavex.communication.client.netty;

import jallavex.communication.client.CommunicationSystemServerSide;
import jallavex.communication.client.RequestReceiver;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The replica's side of the client communication. Clients connect to the replica's service
 * address; their requests go to the request receiver and replies go back over the channel of the
 * client's session.
 *
 * This class is sharable because the same instance is the handler of every client channel.
 */
@ChannelHandler.Sharable
public class ClientCommunication extends SimpleChannelInboundHandler<TOMMessage> implements CommunicationSystemServerSide, Runnable, Closeable {

	protected final Logger logger;

	protected final NodeIdentifier self;
	protected final ReplicaGroupManager groupManager;

	// client -> session, filled by the decoder on the first message of each client
	protected final ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessionTable = new ConcurrentHashMap<>();
	/**
	 * Session removal in channelInactive and the clearing in close take the write lock, while the
	 * lookup in send takes the read lock, so a lookup never overlaps those changes.
	 */
	protected final ReentrantReadWriteLock sessionLock = new ReentrantReadWriteLock();

	protected final EventLoopGroup bossGroup;
	protected final EventLoopGroup workerGroup;
	protected final Channel serverChannel;

	/**
	 * Volatile, so a receiver set while the channels are already active is seen by the Netty
	 * worker threads that call channelRead0.
	 */
	protected volatile RequestReceiver requestReceiver;

	/**
	 * Binds the service address here, so a failing bind fails construction. Clients are accepted
	 * only once {@link #run()} is executed.
	 */
	public ClientCommunication(ReplicaGroupManager groupManager) throws IOException {
		this.groupManager = groupManager;
		this.self = groupManager.getNodeIdentifier();
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());

		final InetSocketAddress address = groupManager.getCurrentView().getNode(self).getAddress().getServiceSocketAddress();
		final FlexibleNettyServerPipelineFactory pipelineFactory = new FlexibleNettyServerPipelineFactory(this, sessionTable, groupManager, sessionLock);
		// A single boss thread accepts connections and hands each accepted channel to the worker
		// group for its I/O.
		this.bossGroup = new NioEventLoopGroup(1);
		// use as many threads as we have CPU cores at hand
		this.workerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors());
		final ServerBootstrap bootstrap = new ServerBootstrap()
				.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_REUSEADDR, true)
				.option(ChannelOption.AUTO_READ, false)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.childOption(ChannelOption.TCP_NODELAY, true)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(final SocketChannel ch) {
						// Each accepted channel gets its pipeline entries from the factory, in the
						// order decoder, encoder, then handler.
						ch.pipeline().addLast(pipelineFactory.getDecoder());
						ch.pipeline().addLast(pipelineFactory.getEncoder());
						ch.pipeline().addLast(pipelineFactory.getHandler());
					}
				});

		// Blocks until the bind completes, even if the thread is interrupted. On failure both
		// groups are shut down so their threads do not outlive the failed construction, and the
		// bind's cause is kept in the IOException.
		final ChannelFuture bindFuture = bootstrap.bind(address).awaitUninterruptibly();
		if (!bindFuture.isSuccess()) {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			throw new IOException(String.format("%s could not listen for clients on %s!", self, address), bindFuture.cause());
		}
		this.serverChannel = bindFuture.channel();
		logger.info("{} listens for clients on {}.", self, address);
	}

	public void setRequestReceiver(RequestReceiver requestReceiver) {
		this.requestReceiver = requestReceiver;
	}

	/**
	 * Starts accepting clients and waits until the communication is closed.
	 */
	@Override
	public void run() {
		// The thread calling run stays blocked here until close closes the server channel.
		serverChannel.config().setAutoRead(true);
		serverChannel.closeFuture().awaitUninterruptibly();
		logger.info("{} on {} finished its work.", getClass().getSimpleName(), self);
	}

	@Override
	public void close() {
		logger.info("Closing {} on {}.", getClass().getSimpleName(), self);
		// The listening channel is closed first, so no new client connects while the existing
		// sessions are closed and cleared.
		serverChannel.close().awaitUninterruptibly();
		sessionLock.writeLock().lock();
		try {
			for (final FlexibleNettyClientServerSession session : sessionTable.values())
				session.getChannel().close();
			sessionTable.clear();
		} finally {
			sessionLock.writeLock().unlock();
		}
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}

	/* Event handlers */

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, TOMMessage request) {
		// The field is read once into a local, so the null check and the call use the same
		// receiver even if setRequestReceiver runs concurrently.
		final RequestReceiver receiver = this.requestReceiver;
		if (receiver == null) {
			logger.warn("{} has no request receiver, dropping request {}.", self, request);
			return;
		}
		logger.debug("{} received request {} from client {}.", self, request, request.getSender());
		receiver.requestReceived(request);
	}

	/**
	 * Drops the session of a disconnected client, so the decoder registers the channel of its
	 * next connection.
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		sessionLock.writeLock().lock();
		try {
			// The table is keyed by client, so the matching session is found by comparing
			// channels; removing through the values view also removes its map entry.
			sessionTable.values().removeIf(session -> session.getChannel().equals(ctx.channel()));
		} finally {
			sessionLock.writeLock().unlock();
		}
		// The size is read after the lock is released and may already be out of date.
		logger.debug("Client on {} disconnected. Active clients: {}", ctx.channel().remoteAddress(), sessionTable.size());
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.error("Connection to client on {} failed, closing it.", ctx.channel().remoteAddress(), cause);
		ctx.close();
	}

	/* Sending */

	public void send(final NodeIdentifier target, final TOMMessage message) {
		// The bytes are cached in the message, so a send to several targets serializes it only for
		// the first target.
		serialize(message);

		Channel channel = null;
		sessionLock.readLock().lock();
		try {
			final FlexibleNettyClientServerSession session = sessionTable.get(target);
			if (session != null)
				channel = session.getChannel();
		} finally {
			sessionLock.readLock().unlock();
		}

		// A target without a session, or with a closed channel, is only logged; the caller is not
		// told that the message was dropped.
		if (channel == null || !channel.isActive()) {
			logger.warn("{} is not connected to client {}! Dropping message {}.", self, target, message);
			return;
		}
		logger.debug(">>> Sending client message {} > {}: {}", self, target, message);
		channel.writeAndFlush(message);
	}

	public void send(final List<? extends NodeIdentifier> targets, final TOMMessage message) {
		for (final NodeIdentifier target : targets)
			send(target, message);
	}

	@Override
	public void send(final int[] targets, final TOMMessage message, final boolean serializeClassHeaders) {
		// Each int id is turned into a node identifier and goes through the same lookup and write
		// as the other send methods.
		for (final int target : targets)
			send(NodeIdentifier.node(target), message);
	}

	protected void serialize(final TOMMessage message) {
		// For example, the second target of a multi-target send finds serializedMessage already
		// set and returns here.
		if (message.serializedMessage != null)
			return;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			message.wExternal(dos);
			dos.flush();
			message.serializedMessage = baos.toByteArray();
		} catch (final IOException cause) {
			logger.error("Failed to serialize client message!", cause);
		}
	}
}
