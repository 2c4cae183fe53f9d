/*
 * Builds the pipeline for each accepted connection: inbound bytes pass through the decoder to the
 * message handler, and messages written back pass through the encoder. This single sharable
 * initializer adds the same handler to every connection, so that handler's state spans all
 * connections.
 */
package provisioning.backend.netty;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.common.netty.ProvisioningMessageDecoder;
import provisioning.common.netty.ProvisioningMessageEncoder;
import provisioning.model.CorrelatedProvisioningMessage;

/**
 * Sets up the pipeline of new connections: decoder, encoder and message handler.
 */
@ChannelHandler.Sharable
public class NettyActorInitializer extends ChannelInitializer<SocketChannel> {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	private final SimpleChannelInboundHandler<CorrelatedProvisioningMessage> handler;

	public NettyActorInitializer(SimpleChannelInboundHandler<CorrelatedProvisioningMessage> handler) {
		Objects.requireNonNull(handler, "Handler must not be null!");
		this.handler = handler;
	}

	@Override
	public void initChannel(SocketChannel channel) {
		logger.debug("Initializing channel for new connection.");
		final ChannelPipeline pipeline = channel.pipeline();
		pipeline.addLast(new ProvisioningMessageDecoder());
		pipeline.addLast(new ProvisioningMessageEncoder());
		// Added last so it receives decoded messages; Netty allows reusing one instance across
		// pipelines only if it is marked sharable.
		pipeline.addLast(handler);
	}

}
