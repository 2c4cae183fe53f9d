/*
 * Opens one TCP connection to a provisioning backend during construction, then acts both as the
 * request sender and as the inbound end of that channel's pipeline. Requests passed to sendRequest
 * go out through the encoder; decoded responses arrive in channelRead0 and are handed to the
 * sender given at construction. The constructor blocks until the connect either succeeds or fails.
 * close marks the handler closed, closes the channel and stops its event loop group; messages that
 * arrive afterwards trigger close again and are dropped.
 */
package provisioning.client.netty;

import jallavex.location.identity.LocationIdentifier;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.client.ProvisioningSender;
import provisioning.model.BackendConnectionException;
import provisioning.model.ProvisioningMessage;
import provisioning.model.ProvisioningRequest;
import provisioning.model.ProvisioningResponse;

public class NettyProvisioningClientHandler extends SimpleChannelInboundHandler<ProvisioningMessage> implements ProvisioningSender {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Each handler creates its own event loop group with this many threads, so every backend
	 * connection runs on separate threads.
	 */
	private static int workerThreads = 4;
	
	private static int tcpSendBufferSize = 8388608;
	
	private static int connectionTimeoutMsec = 30000;
	
	private final LocationIdentifier identifier;

	private final ProvisioningSender sender;

	private boolean isClosed;

	private final EventLoopGroup workerGroup;
	
	private Channel channel;

	public NettyProvisioningClientHandler(NettyBackendConnector connector, ProvisioningSender sender) throws BackendConnectionException {
		super();
		
		logger.debug("Opening channel to backend {} on {}...", connector.getIdentifier().identify(), connector.getAddress().toString());

		Objects.requireNonNull(connector, "Connector must not be null!");
		this.identifier = connector.getBackend();
		
		Objects.requireNonNull(sender, "Sender must not be null!");
		this.sender = sender;

		this.isClosed = false;

		this.workerGroup = new NioEventLoopGroup(workerThreads);

		Bootstrap bootstrap = new Bootstrap();
		bootstrap.group(workerGroup)
			.channel(NioSocketChannel.class)
			.option(ChannelOption.SO_KEEPALIVE, true)
			.option(ChannelOption.TCP_NODELAY, true)
			.option(ChannelOption.SO_SNDBUF, tcpSendBufferSize)
			.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeoutMsec)
			.handler(new NettyCoordinatorInitializer(this));
		// Both failure paths shut the worker group down before leaving, so a failed connect leaves
		// no event loop threads running. An interrupt is wrapped in BackendConnectionException;
		// any other throwable is rethrown unchanged.
		try {
			this.channel = bootstrap.connect(connector.getAddress()).sync().channel();
		} catch (InterruptedException cause) {
			workerGroup.shutdownGracefully();
			throw new BackendConnectionException("Could not connect to provisioning backend!", cause);
		} catch (Throwable cause) {
			workerGroup.shutdownGracefully();
			throw cause;
		}
		logger.debug("Established channel to provisioning backend {}.", connector.getIdentifier().identify());
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ProvisioningMessage msg) throws Exception {
		// Once closed, a further message closes the handler again instead of being dispatched.
		if (this.isClosed) {
			logger.warn("Received coordination message {}, but channel is already closed!", msg);
			close();
			return;
		}
		if (msg instanceof ProvisioningResponse) {
			receiveResponse((ProvisioningResponse)msg);
		} else {
			logger.warn("Received coordination message {} that is no response!", msg);
		}
	}
	
	@Override
	public void sendRequest(ProvisioningRequest request) {
		channel.writeAndFlush(request);
		logger.debug("Sent request {} to backend {}.", request, request.getBackend().toString());
	}

	@Override
	public void receiveResponse(ProvisioningResponse response) {
		logger.debug("Received response {} from backend {}.", response, response.getBackend().toString());
		sender.receiveResponse(response);
	}

	public void close() {
		this.isClosed = true;
		// The channel is closed before its event loop group is shut down. A parent is set only for
		// channels accepted by a server, so for this connecting client it is null.
		channel.close();
		if (channel.parent() != null) {
			channel.parent().close();
		}
		workerGroup.shutdownGracefully();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof NettyProvisioningClientHandler)) {
			return false;
		}
		NettyProvisioningClientHandler other = ((NettyProvisioningClientHandler)o);
		// Two handlers are equal when they target the same backend location, whatever their
		// channel or state; hashCode uses the same identifier.
		return other.identifier.equals(this.identifier);
	}

	@Override
	public int hashCode() {
		return this.identifier.hashCode();
	}

}
