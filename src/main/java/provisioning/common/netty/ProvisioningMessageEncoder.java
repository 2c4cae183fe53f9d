package provisioning.common.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import provisioning.model.ProvisioningMessage;

/**
 * Encodes coordination messages to bytes.
 */
public class ProvisioningMessageEncoder extends MessageToByteEncoder<ProvisioningMessage> {

	@Override
	protected void encode(ChannelHandlerContext context, ProvisioningMessage msg, ByteBuf out) throws Exception {
		byte[] data = msg.toBytes();
		// int value for byte data + data length
		int messageLength = 4 + data.length;
		// write total message size then data size then data
		out.writeInt(messageLength);
		out.writeInt(data.length);
        out.writeBytes(data);
        // initiate send
        context.flush();
	}

}
