/*
 * Maintains this client's Netty TCP connections to the replicas of the current group view and
 * sends TOM messages over them. The constructor and updateConnections open one session per replica
 * through connectToReplica and store it in sessionClientToReplica while holding the write side of
 * sessionLock. send looks sessions up under the read side, serializes and optionally signs a
 * message once, and writes it to each active target channel. Inbound frames pass through the
 * pipeline built by getChannelInitializer, and messages reaching channelRead0 go to the
 * ServiceResponseHandler, which setResponseHandler must install before any reply arrives. Channels
 * that go inactive or unregistered schedule a reconnect after ten seconds unless close has set the
 * closed flag.
 */
package jallavex.communication.client.netty;

import jallavex.UncheckedJallaVexException;
import jallavex.authentication.SignerVerifier;
import jallavex.communication.client.FlexibleCommunicationSystemClientSide;
import jallavex.communication.client.ReplyReceiver;
import jallavex.group.management.ProxyGroupManager;
import jallavex.identity.ClientAddress;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.flex.sender.ServiceResponseHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.SecretKeyFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the clients view of the communication system.
 * 
 * This class is sharable because in his pipeline we only use sharable handlers
 */
@ChannelHandler.Sharable
public class FlexibleNettyClientServerCommunicationSystemClientSide extends SimpleChannelInboundHandler<TOMMessage> implements NettyClientServerCommunicationSystemClientSide, FlexibleCommunicationSystemClientSide {

	/**
	 * The client's TCP send buffer size in bytes.
	 */
	protected static final int tcpSendBufferSizeBytes = 8 * 1024 * 1024;

	/**
	 * The client's connection timeout in milliseconds.
	 */
	protected static final int connectionTimeoutMs = 40 * 1000;

	/**
	 * The client's dynamic port offset.
	 */
	protected static final int LOCAL_PORT_START = 14000;

	protected final Logger logger;

	protected final NodeIdentifier self;
	protected final ProxyGroupManager groupManager;

	// local address of this client, may be null
	protected final ClientAddress clientAddress;

	// group view synchronization
	// server id -> session
	protected final ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessionClientToReplica = new ConcurrentHashMap<>();
	/**
	 * Guards the session map as a unit: connecting and reconnecting take the write side, while
	 * lookups in send, updateConnections and close take the read side. The same lock object is
	 * handed to the pipeline factory, so handlers built there can share it.
	 */
	protected final ReentrantReadWriteLock sessionLock;

	// replica connection
	protected final EventLoopGroup workerGroup;
	/**
	 * One listener is shared by every write in send; it counts finished channel writes so that
	 * waitForChannels can block until enough of them have completed.
	 */
	protected final ChannelOperationCompletionListener requestCompletionListener;

	// signature support
	protected final PrivateKey privateKey;
	/**
	 * Signs serialized messages with privateKey, using the algorithm and provider named in the
	 * security configuration.
	 */
	protected final SignerVerifier signer;

	// handler for received messages from the server side
	protected ServiceResponseHandler responseHandler;

	// indicates whether we're shutting down or not
	protected boolean closed = false;	
	
	/**
	 * Creates a new instance of FlexibleNettyClientServerCommunicationSystemClientSide.
	 * @param groupManager {@link ProxyGroupManager}
	 */
	public FlexibleNettyClientServerCommunicationSystemClientSide(final ProxyGroupManager groupManager) {
		// With no local address, connectToReplica lets the operating system choose both the local
		// address and the local port.
		this(groupManager, null);
	}

	/**
	 * Creates a new instance of FlexibleNettyClientServerCommunicationSystemClientSide.
	 * @param groupManager {@link ProxyGroupManager}
	 * @param clientAddress {@link ClientAddress}
	 */
	@SuppressWarnings("resource")
	public FlexibleNettyClientServerCommunicationSystemClientSide(final ProxyGroupManager groupManager, final ClientAddress clientAddress) {
		this.groupManager = groupManager;
		this.self = groupManager.getNodeIdentifier();
		// The logger name is the class name plus this node's identifier, so each client instance
		// logs under its own name.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + "." + self.getIdentifier());
		this.clientAddress = clientAddress;

		// start listening to message from servers (replicas)
		// use as many threads as we have CPU cores at hand
		this.workerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors());

		// signature for client-server communication
		try {
			// Any of the three checked failures aborts construction as an unchecked exception, so
			// no instance exists without a signer and a key.
			signer = new SignerVerifier(groupManager.getConfiguration().getSecurityConfiguration().getSignatureAlgorithm(), groupManager.getConfiguration().getSecurityConfiguration().getSignatureAlgorithmProvider());
			privateKey = groupManager.getConfiguration().getKeyLoader().loadPrivateKey();
		} catch (final NoSuchAlgorithmException | InvalidKeySpecException | IOException cause) {
			throw new UncheckedJallaVexException("Failed to initialize signing keys.", cause);
		}

		// this operation completion listener allows us to wait for all replica channels to finish sending
		this.requestCompletionListener = new ChannelOperationCompletionListener(groupManager.getConfiguration().getCommunicationConfiguration().getRequestTimeout());
		// The lock is created before the loop below, which needs it.
		this.sessionLock = new ReentrantReadWriteLock();
		// connect to all replicas in our current view
		final java.util.List<LocatedNodeIdentifier> currentView = groupManager.getCurrentView().getAvailableNodes();
		// Each connection is made with await set to true, so construction blocks until every
		// replica in the view has connected or failed; each attempt can take up to
		// connectionTimeoutMs.
		sessionLock.writeLock().lock();
		try {
			for (final LocatedNodeIdentifier replica : currentView)
				connectToReplica(replica, true);
		} finally {
			sessionLock.writeLock().unlock();
		}
	}
	
	
	
	@Override
	public void updateConnections() {
		// Only adds connections. Sessions for replicas that have left the view stay in the map.
		List<LocatedNodeIdentifier> currentView = groupManager.getCurrentView().getAvailableNodes();
		for(LocatedNodeIdentifier replica: currentView){
			logger.debug("Establishing connection to replica {} in {}.", replica.getName(), groupManager.getCurrentView().getIndex());
			boolean connect = false;
			// The read lock covers only the lookup. connectToReplica is synchronized and uses put,
			// so if two callers race here, the later session replaces the earlier one.
			sessionLock.readLock().lock();
			try {
				connect =  (sessionClientToReplica.get(replica) == null);
			} finally {
				sessionLock.readLock().unlock();
			}
			if (connect){
				// establish connection to replica
				sessionLock.writeLock().lock();
				try {
					connectToReplica(replica, true);
				} finally {
					sessionLock.writeLock().unlock();
				}
				logger.error("Connected to replica {} in {}!", replica.getName(), groupManager.getCurrentView().getIndex());
			} else {
				logger.debug("Was already connected to replica {}!", replica.getName());
			}
		}
	}

	/* Event handlers */

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if(cause instanceof ClosedChannelException)
			logger.error("Connection with replica closed.", cause);
		else if(cause instanceof ConnectException)
			logger.error("Impossible to connect to replica.", cause);
		else if(cause instanceof IOException)
			logger.error("Replica disconnected. Connection reset by peer.", cause);
		else
			logger.error("Replica disconnected.", cause);
	}

	/**
	 * Runs on a worker event loop thread. The responseHandler is called on that thread, so a slow
	 * handler delays other reads on the same loop.
	 */
	@Override
	public void channelRead0(ChannelHandlerContext ctx, TOMMessage message) throws Exception {
		logger.debug("{} received TOM message {} from {}: {}", self, message.getOperationId(), message.getSender(), message);
		// After close, any late reply closes its channel instead of reaching the handler.
		if (closed) {
			// close connection if we're no longer running
			closeChannelAndEventLoop(ctx.channel());
			return;
		}

		// handle response
		responseHandler.handleServiceResponse(message);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		logger.debug("Channel active");
		if (closed) {
			// close connection if we're no longer running
			closeChannelAndEventLoop(ctx.channel());
			return;
		}
	}

	/**
	 * Matches the session whose channel has the same hash code as the closed channel and opens a
	 * new connection to that replica without waiting. The new session replaces the old map entry.
	 * The node is looked up again in the current view, so the fresh address from the view is used.
	 */
	public void reconnect(ChannelHandlerContext ctx) {
		sessionLock.writeLock().lock();
		try {
			final ArrayList<FlexibleNettyClientServerSession> sessions = new ArrayList<>(sessionClientToReplica.values());
			for (final FlexibleNettyClientServerSession ncss : sessions) {
				if (ncss.getChannel().hashCode() == ctx.channel().hashCode())
					// reconnect to this replica
					connectToReplica(groupManager.getCurrentView().getNode(ncss.getReplica()), false);
			}
		} finally {
			sessionLock.writeLock().unlock();
		}
	}

	@Override
	public void setReplyReceiver(ReplyReceiver replyReceiver) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public void setResponseHandler(ServiceResponseHandler responseHandler) {
		// Must be set before any reply arrives, because channelRead0 calls it without a null
		// check.
		this.responseHandler = responseHandler;
	}

	@Override
	public void send(final boolean sign, final NodeIdentifier target, final TOMMessage message) {
		// Wraps the single target in a list so the quorum checks in the list overload apply. With
		// one target, that means it throws when the channel is not active.
		send(sign, Arrays.asList(target), message);
	}

	@Override
	public void send(final boolean sign, final List<? extends NodeIdentifier> targets, final TOMMessage message) {

		// Serialization and signing happen at most once per message object, so resending the same
		// message reuses its bytes and signature.
		if (message.serializedMessage == null)
			serialize(message);

		if (sign && message.serializedMessageSignature == null)
			sign(message);

		logger.debug(">>> Sending request {} > {}: {}.", self, targets, message);

		// Counts only writes that were started. A write that later fails still counts here and is
		// reported only through requestCompletionListener.
		int sent = 0;
		final List<NodeIdentifier> shuffledTargets = new ArrayList<>(targets);
		// The shuffle works on a copy, so the caller's list keeps its order while the write order
		// changes on each call.
		Collections.shuffle(shuffledTargets);
		for (final NodeIdentifier target : shuffledTargets) {

			// The read lock is held only for the lookup, and the write happens outside it. A
			// reconnect may therefore replace the session while this write proceeds on the old
			// channel.
			sessionLock.readLock().lock();
			Channel channel = null;
			try {
				final FlexibleNettyClientServerSession session = sessionClientToReplica.get(target);
				if (session != null)
					channel = session.getChannel();
			} finally {
				sessionLock.readLock().unlock();
			}

			// A session exists as soon as connect starts, so its channel may still be connecting.
			// Such channels are skipped, like missing ones.
			if (channel == null || !channel.isActive()) {
				logger.error("Channel to target {} is not connected! Skipping message {}.", target, message);
				continue;
			}

			final ChannelFuture channelFuture = channel.writeAndFlush(message);
			channelFuture.addListener(requestCompletionListener);
			sent++;
			if (logger.isDebugEnabled()) {
				logger.debug("Sent {} request to {}: {}", message.getReqType(), target, message);
			}
		}
		
		// throw an exception if we could not send it to more than f replicas
		if (shuffledTargets.size() > groupManager.getCurrentView().getFaultTolerance().getToleratedFaults() && 
			sent < groupManager.getCurrentView().getFaultTolerance().getToleratedFaults() + 1)
			throw new RuntimeException("Impossible to connect to servers!");

		// With f tolerated faults, the check above throws when there were more than f targets but
		// fewer than f+1 writes started. For example, with f=1, four targets and one active
		// channel, 4>1 and 1<2. With f=1 and a single target that check passes because 1>1 is
		// false, so this line catches the case where nothing was sent.
		if (shuffledTargets.size() == 1 && sent == 0) 
			throw new RuntimeException("Server not connected!");
		
	}

	/**
	 * Wait for all messages to have been sent or timed out.
	 * @param m {@link TOMMessage}
	 * @param targets target count
	 */
	protected void waitForChannels(final TOMMessage m, final int targets) {
		// These two request types need just one finished send. Every other type waits for the
		// view's majority quorum.
		if (m.getReqType() == TOMMessageType.PROBE_RESPONE || m.getReqType() == TOMMessageType.OPTIMIZATION) {
			// wait for 1 message to complete sending
			logger.debug("Adding {} futures to {} remaining futures for request {}.", 1, requestCompletionListener.remainingFutures, m);
			requestCompletionListener.waitForChannels(1);
		} else {
			// wait for a majority quorum of messages to complete sending
			logger.debug("Adding {} futures to {} remaining futures for request {}.", groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum(), requestCompletionListener.remainingFutures, m);
			requestCompletionListener.waitForChannels(groupManager.getCurrentView().getFaultTolerance().getMajorityQuorum());
		}

	}

	@Deprecated
	@Override
	public void send(final boolean sign, final int[] targets, final TOMMessage sm) {
		throw new UncheckedJallaVexException("Use send(boolean sign, NodeIdentifier[] targets, TOMMessage message)!");
	}

	/**
	 * If writing the message fails, the error is only logged and serializedMessage stays null. The
	 * caller then goes on with an unserialized message.
	 */
	public void serialize(final TOMMessage message) {
		if (message.serializedMessage == null) {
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

	@Override
	public void sign(final TOMMessage message) {
		if (message.serializedMessage == null)
			serialize(message);

		try { 
			// The signature covers exactly the serialized bytes, so the message must not be
			// reserialized after this point.
			message.serializedMessageSignature = signer.signBytes(privateKey, message.serializedMessage);
			message.signed = true;	
		} catch (InvalidKeyException | SignatureException cause) {
			logger.error("Failed to sign client message!", cause);
			throw new UncheckedJallaVexException("Failed to sign client message!", cause);
		}
	}

	/**
	 * Copies the session list under the read lock, then closes outside it so that Netty close
	 * callbacks do not run under the lock. Setting closed first makes later channel events close
	 * their channel instead of reconnecting.
	 */
	@Override
	public void close() {
		closed = true;
		sessionLock.readLock().lock();
		List<FlexibleNettyClientServerSession> sessions = new ArrayList<>();
		try {
			sessions = new ArrayList<>(sessionClientToReplica.values());
		} finally {
			sessionLock.readLock().unlock();
		}
		for (final FlexibleNettyClientServerSession ncss : sessions) {
			final Channel c = ncss.getChannel();
			closeChannelAndEventLoop(c);
		}
	}

	/**
	 * Both unregistration and inactivity schedule a reconnect, so one lost connection can trigger
	 * two reconnect attempts ten seconds later.
	 */
	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		scheduleReconnect(ctx, 10);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		scheduleReconnect(ctx, 10);
	}

	/**
	 * The worker group is shared by every replica channel, so one call stops the event loops of
	 * all connections. It waits a one-second quiet period and at most two seconds in total.
	 */
	private void closeChannelAndEventLoop(final Channel c) {
		c.close();
		if (c.parent() != null)
			c.parent().close();
		workerGroup.shutdownGracefully(1, 2, TimeUnit.SECONDS);
	}

	/**
	 * The reconnect runs on the closed channel's own event loop after timeS seconds. If the group
	 * has been shut down by then, the task may never run.
	 */
	protected void scheduleReconnect(final ChannelHandlerContext ctx, final int timeS) {
		if (closed) {
			closeChannelAndEventLoop(ctx.channel());
			return;
		}

		final EventLoop loop = ctx.channel().eventLoop();
		loop.schedule(new Runnable() {
			@Override
			public void run() {
				reconnect(ctx);
			}
		}, timeS, TimeUnit.SECONDS);
	}

	/**
	 * This operation completion listener allows us to wait for all replica channels to complete sending.
	 */
	private class ChannelOperationCompletionListener implements GenericFutureListener<ChannelFuture> {

		/**
		 * Taken from the configured request timeout and applied as milliseconds to each wait.
		 */
		private final int sendingCompletionTimeoutMs;
		private final Lock futureLock;
		private final Condition enoughCompleted;
		/**
		 * The number of writes still to finish in the current batch. It is guarded by futureLock
		 * and may drop below zero when more writes finish than were announced.
		 */
		private int remainingFutures;

		public ChannelOperationCompletionListener(final int operationCompletionTimeoutMs) {
			this.sendingCompletionTimeoutMs = operationCompletionTimeoutMs;
			this.futureLock = new ReentrantLock();
			this.enoughCompleted = futureLock.newCondition();
			this.remainingFutures = 0;
		}

		/**
		 * Called by Netty on an event loop thread when a write finishes, whether it succeeded or
		 * not. Completion is all that is counted.
		 */
		@Override
		public void operationComplete(final ChannelFuture f) {
			futureLock.lock();
			logger.trace("OPERATION completed. Decreasing futures.");
			try {
				remainingFutures--;
				// Uses <= so that surplus completions from an earlier batch still release a
				// waiter.
				if (remainingFutures <= 0)
					enoughCompleted.signalAll();
				logger.debug("{} channel operations remaining to complete.", remainingFutures);
			} finally {
				futureLock.unlock();
			}
		}

		/**
		 * Waits for the previous batch to drain, then arms the counter for the next n writes. For
		 * example, with a majority quorum of 3 the counter is set to 3, and the third completed
		 * write brings it to 0 and signals.
		 */
		public void waitForChannels(final int n) {
			futureLock.lock();
			try {
				if (remainingFutures > 0) {
					logger.error("There are still {} channel operations pending, waiting to complete.", remainingFutures);
					try {
						// A timeout or an interrupt ends the wait just like success does, and the
						// counter is then overwritten below regardless. A stuck batch can
						// therefore delay each caller by at most one timeout.
						enoughCompleted.await(sendingCompletionTimeoutMs, TimeUnit.MILLISECONDS);
						logger.error("WAITED");
					} catch (final InterruptedException cause) {
						logger.error("Interruption while waiting on condition",cause);
					}
				}
				logger.debug("All channel operations completed or timed out");
				remainingFutures = n;
			} finally {
				futureLock.unlock();
			}
		}
	}

	/**
	 * Synchronized on this instance, so connects and removeReplica are serialized with each other,
	 * in addition to any sessionLock the caller holds.
	 */
	public synchronized ChannelFuture connectToReplica(final LocatedNodeIdentifier replica, final boolean await) {
		logger.info("{} tries to open channel to {} on {}.", self, replica, replica.getAddress().getServiceSocketAddress().toString());
		// A fresh Bootstrap is built on each call, but all channels share workerGroup. SO_SNDBUF
		// asks for 8 MiB of send buffer, and CONNECT_TIMEOUT_MILLIS limits each attempt to 40
		// seconds.
		final Bootstrap bootstrap = new Bootstrap();
		bootstrap.group(workerGroup);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.option(ChannelOption.TCP_NODELAY, true);
		bootstrap.option(ChannelOption.SO_SNDBUF, tcpSendBufferSizeBytes);
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeoutMs);
		bootstrap.handler(getChannelInitializer());
		int localPort = -1;
		ChannelFuture channelFuture = null;
		if (clientAddress != null) {
			InetAddress localAddress = null;
			// This value appears only in the failure log below; the bind passes port 0, so the
			// operating system picks the local port. For example, replica 1 and client 1234 give
			// (1+2)*1000+234 = 3234.
			localPort = (replica.getIdentifier() + 2) * 1000 + self.getIdentifier()%1000;
			// clients on port 1025 derive their local port from the replica id
			if (clientAddress.getServiceCommunicationPort() == 1025) {
				localPort = 1025 + replica.getIdentifier();
			} else if  (clientAddress.getServiceCommunicationPort() == 1026) {
			}
			logger.error("{} connects to {} on {} from {}:.", self.getName(), replica.getName(), replica.getAddress().getServiceSocketAddress(), clientAddress.getAddress(), 0);
			// If the name cannot be resolved, localAddress stays null. InetSocketAddress then
			// treats it as the wildcard address, and the connect still proceeds.
			try {
                localAddress = InetAddress.getByName(clientAddress.getAddress());
            } catch (UnknownHostException e) {
                logger.error("Cannot connect to {} with malformed IP address!", replica.getName(), e);
            }
            // bind to the local address on an ephemeral port
            channelFuture = bootstrap.connect(replica.getAddress().getServiceSocketAddress(), new InetSocketAddress(localAddress, 0));
		} else {
			channelFuture = bootstrap.connect(replica.getAddress().getServiceSocketAddress());
		}
		// The session is registered before the connect finishes, which lets send find it early.
		// send checks isActive so that it skips the channel until the connection is up.
		final FlexibleNettyClientServerSession ncss = new FlexibleNettyClientServerSession(channelFuture.channel(), replica);
		sessionClientToReplica.put(replica, ncss);

		if (await) {
			// Blocks the calling thread, and the synchronized monitor, until the connect succeeds,
			// fails or times out. A failure is only logged: the session stays in the map and the
			// future is returned.
			channelFuture.awaitUninterruptibly();
			if (!channelFuture.isSuccess()) {
				logger.error("{} could not connect to {}:{} from {}:{}.", self.getName(), replica.getName(), replica.getAddress().getServiceSocketAddress(), clientAddress != null ? clientAddress.getAddress() : null, localPort, channelFuture.cause());
				channelFuture.cause().printStackTrace();
				logger.error("Impossible to connect to {}!", replica);
			}
		}

		return channelFuture;
	}


	/**
	 * Each call builds its own pipeline factory over the shared session map and lock. Inbound
	 * bytes flow through the decoder then the handler, and outbound messages through the encoder.
	 */
	protected ChannelInitializer<SocketChannel> getChannelInitializer() {
		final FlexibleNettyClientPipelineFactory nettyClientPipelineFactory = new FlexibleNettyClientPipelineFactory(
				this, sessionClientToReplica, groupManager, sessionLock);
		final ChannelInitializer<SocketChannel> channelInitializer = new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(final SocketChannel ch) throws Exception {
				ch.pipeline().addLast(nettyClientPipelineFactory.getDecoder());
				ch.pipeline().addLast(nettyClientPipelineFactory.getEncoder());
				ch.pipeline().addLast(nettyClientPipelineFactory.getHandler());
			}
		};
		return channelInitializer;
	}


	/**
	 * Takes the same monitor as connectToReplica but not sessionLock, so it can run while send is
	 * reading the map.
	 */
	protected synchronized void removeReplica(final NodeIdentifier replica) {
		sessionClientToReplica.remove(replica);
	}

	@Deprecated
	@Override
	public synchronized void removeClient(int clientId) {
		throw new UncheckedJallaVexException("Use removeReplica(NodeIdentifier replica)!");
	}

	@Deprecated
	@Override
	public ChannelFuture connectToReplica(int replicaId, SecretKeyFactory fac) 
			throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		throw new UncheckedJallaVexException("Use connectToReplica(LocatedNodeIdentifier replica, boolean await)!");
	}
}
