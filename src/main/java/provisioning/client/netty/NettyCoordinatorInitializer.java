/*
 * Sets up the pipeline of each socket channel the provisioning client opens. Bytes from the
 * backend are decoded into provisioning messages before they reach one shared inbound handler.
 * Messages written to the channel are encoded into length-prefixed bytes on the way out.
 */
package provisioning.client.netty;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;

import java.util.Objects;

import provisioning.common.netty.ProvisioningMessageDecoder;
import provisioning.common.netty.ProvisioningMessageEncoder;
import provisioning.model.ProvisioningMessage;

public class NettyCoordinatorInitializer extends ChannelInitializer<SocketChannel> {
	
    /**
     * The same handler instance is added to every channel this initializer sets up; the client
     * handler passes itself here.
     */
    private final SimpleChannelInboundHandler<ProvisioningMessage> handler;
    
    public NettyCoordinatorInitializer(SimpleChannelInboundHandler<ProvisioningMessage> handler) {
    	super();
    	Objects.requireNonNull(handler, "Handler must not be null!");
        this.handler = handler;
    }

    @Override
    public void initChannel(final SocketChannel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // inbound bytes get decoded to messages -> then given to the handler
        pipeline.addLast(new ProvisioningMessageDecoder());
        // outbound messages get encoded to bytes
        pipeline.addLast(new ProvisioningMessageEncoder());
        // to handle the response
        pipeline.addLast(this.handler);
    }

}
