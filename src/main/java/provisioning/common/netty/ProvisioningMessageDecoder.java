package provisioning.common.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import jallavex.communication.SystemMessage;
import jallavex.communication.message.MessageSerializationException;
import provisioning.model.AttachNodeRequest;
import provisioning.model.AttachNodeResponse;
import provisioning.model.MessageType;
import provisioning.model.ProvisioningMessage;
import provisioning.model.WakeNodeRequest;
import provisioning.model.WakeNodeResponse;

/**
 * Decodes bytes to coordination messages.
 */
public class ProvisioningMessageDecoder extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext context, ByteBuf buffer, List<Object> out) throws Exception {
		// check for minimum data size: message size
		if (buffer.readableBytes() < 4) {
			return;
		}
		// read data size
        int messageLength = buffer.getInt(buffer.readerIndex());
		// read two ints + data size, so 4 bytes more than message length
        if (buffer.readableBytes() < messageLength + 4) {
        	// not enough data yet
            return;
        }
        // enough data, so we can read it.
        // skip message length
        buffer.skipBytes(4);
        // read byte data length
        int dataLength = buffer.readInt();
        // create byte buffer for data
        byte[] data = new byte[dataLength];
        buffer.readBytes(data);
        // decode data and add to output
        out.add(decode(data));
	}
	
	private ProvisioningMessage decode(byte[] data) throws MessageSerializationException {
		try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
			try (ObjectInputStream ois = new ObjectInputStream(bais)) {
				ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
				
				// read API key
				MessageType key = MessageType.fromKey(ois.readInt());
				
				// decode by key
				switch (key) {
					case WakeNodeRequest: return WakeNodeRequest.fromStream(ois);
					case WakeNodeResponse: return WakeNodeResponse.fromStream(ois);
					case AttachNodeRequest: return AttachNodeRequest.fromStream(ois);
					case AttachNodeResponse: return AttachNodeResponse.fromStream(ois);
					default:
						throw new MessageSerializationException(String.format("Can't decode message with unknown API key %s!", key.toString()));
				}
			}
		} catch (IOException | ClassNotFoundException cause) {
			throw new MessageSerializationException("Message decoding failed!", cause);
		}
	}

}
