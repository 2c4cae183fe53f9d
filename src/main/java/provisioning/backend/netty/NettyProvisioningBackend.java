package provisioning.backend.netty;

import jallavex.location.identity.LocationIdentifier;

import de.evrevo.util.arguments.StringArguments;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.ArrayList;
import java.util.List;

import provisioning.backend.AbstractProvisioningBackend;
import provisioning.provisioning.Provisioner;

/**
 * <p>
 * Implementation of a backend actor running a server interface that responds to
 * client request. The client message handler handles the instigation of the handler logic
 * and responses to the handled requests.
 * </p>
 * <p>
 * A dedicated boss thread listens to incoming requests, a worker threadpool handles the
 * connections.
 * </p>
 */
public class NettyProvisioningBackend extends AbstractProvisioningBackend {

	/** Default port to which the client connects */
	public static final int DEFAULT_BACKEND_PORT = 63042;

	/** Amount of threads that connect to clients */
	protected static int bossThreads      = 1;
	/** Amount of threads that handle client requests and responses */
	protected static int workerThreads    = Runtime.getRuntime().availableProcessors() * 2;
	/**
	 * Size of TCP send buffer.
	 * Value in bytes
	 */
	protected static int tcpSendBufferSize = 8388608;
	/**
	 * Connection backlog.
	 * Maximum number of connections that are mananged
	 */
	protected static int connectionBacklog = 512;
	/**
	 * Connection timeout, if an connection is not established during this time period,
	 * it fails with 'connection refused'.
	 */
	protected static int connectionTimeoutMsec = 30000;

	/** Port to which the client connects */
	protected final int port;

	/** IP address on which this actor operates */
	protected final String ipAddress;

	/** Channel through which other messages are coordinated */
	protected Channel bossChannel;

	/** Message handlers of the channels */
	protected final List<NettyProvisioningBackendHandler> handlers;

	/** Throwable that was the cause of termination */
	protected Throwable cause;

	/**
	 * <p>Allocate the actor and supply the identifier and port to which the client are connecting.</p>
	 */
	public NettyProvisioningBackend(LocationIdentifier identifier, String ipAddress, Provisioner provisioner) {
		// Delegates with DEFAULT_BACKEND_PORT, which lies within the range the main constructor
		// accepts.
		this(identifier,ipAddress,DEFAULT_BACKEND_PORT,provisioner);
	}

	/**
	 * <p>Allocate the actor and supply the identifier and port to which the client are connecting.</p>
	 *
	 * @param	port Listening port that will be opened for client connections
	 */
	public NettyProvisioningBackend(LocationIdentifier identifier, String ipAddress, int port, Provisioner provisioner) {
		super(identifier, provisioner);

		// Bounds are inclusive: 1025 and 65535 pass, while 1024 and below are rejected.
		if (port < 1025 || port > 65535) {
			throw new IllegalArgumentException("Port number must be between 1025 and 65535!");
		}

		this.port = port;
		this.ipAddress = StringArguments.stringNotEmpty(ipAddress);
		logger.debug("Creating NettyActor {} on {}:{}.", identifier.identify(), ipAddress, port);

		handlers = new ArrayList<>();
	}

	/**
	 * Handlers registered here are closed by close(). The list does not filter duplicates.
	 */
	void registerHandler(NettyProvisioningBackendHandler handler) {
		this.handlers.add(handler);
	}

	/**
	 * Rethrows the failure recorded by run(). Returns normally if run() ended without one or has
	 * not failed yet.
	 */
	protected void checkThrowable() throws Throwable {
		if (cause != null) {
			throw cause;
		}
	}

	@Override
	public void close() {
		logger.info("Closing connections to the clients.");
		handlers.forEach(NettyProvisioningBackendHandler::close);

		closeChannelAndEventLoop(bossChannel);
		this.state = ActorState.CLOSED;
		logger.info("Coordinator proxy is shutdown.");
	}

	/**
	 * Acts only while the state is RUNNING. In any other state the channel is left untouched.
	 */
	private void closeChannelAndEventLoop(Channel channel) {
		if (this.state == ActorState.RUNNING) {
			channel.flush();
			channel.deregister();
			channel.close();
			// Close the event loop
			channel.eventLoop().shutdownGracefully();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		logger.info("Starting {} {} on {}:{}.", this.getClass().getSimpleName(), this.identifier.toString(), ipAddress, port);
		// The worker group uses twice the processor count, e.g. 8 threads on 4 cores. One boss
		// thread accepts connections.
		final EventLoopGroup bossGroup         = new NioEventLoopGroup(bossThreads);
		final EventLoopGroup workerGroup     = new NioEventLoopGroup(workerThreads);

		final ServerBootstrap server = new ServerBootstrap();
		try {
			logger.debug("Bootstrapping channel handlers...");
			// bind().sync() blocks until the port is bound and throws if binding fails. The later
			// sync waits on the close future, so run() blocks until the listening channel closes.
			// Each run builds a fresh handler shared by all child channels.
			final NettyProvisioningBackendHandler handler = new NettyProvisioningBackendHandler(this);
			registerHandler(handler);
			bossChannel = server.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_REUSEADDR, true)
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeoutMsec)
					.option(ChannelOption.SO_BACKLOG, connectionBacklog)
					.childHandler(new NettyActorInitializer(handler))
					.childOption(ChannelOption.SO_KEEPALIVE, true)
					.childOption(ChannelOption.TCP_NODELAY, true)
					.childOption(ChannelOption.SO_SNDBUF, tcpSendBufferSize)
					.bind(ipAddress, port)
					.sync()
					.channel();
			this.state = ActorState.RUNNING;

			logger.debug("Established channel, handling channel messages...");
			bossChannel.closeFuture().sync();
		} catch (InterruptedException cause) {
			// Failures are kept in cause for checkThrowable() rather than rethrown, since run()
			// declares no checked exceptions.
			this.cause = cause;
			logger.warn("Could not start backend!", cause);
		} catch (Throwable cause) {
			this.cause = cause;
			logger.warn("Could not start backend!", cause);
		} finally {
			logger.info("Shutting down channel...");
			// Runs on both failure and normal close, so both groups are shut down whether binding
			// failed or the channel closed.
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
		logger.info("{} {} on localhost:{} closed.", this.getClass().getSimpleName(), this.identifier.toString(), port);
	}

}
