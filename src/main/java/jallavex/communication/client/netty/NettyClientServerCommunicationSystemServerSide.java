/*
 * One object serves both as a Netty inbound channel handler and as the flexible server-side
 * communication contract.
 */
package jallavex.communication.client.netty;

import jallavex.communication.client.FlexibleCommunicationSystemServerSide;

import io.netty.channel.ChannelInboundHandler;

public interface NettyClientServerCommunicationSystemServerSide extends ChannelInboundHandler, FlexibleCommunicationSystemServerSide {

}
