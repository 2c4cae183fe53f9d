/*
 * Frames each outgoing TOMMessage for the wire as a total length, a message length, the message's
 * pre-serialized bytes, a signature length and the signature bytes. The signature is sent only
 * when the message is flagged as signed; otherwise its length is written as 0.
 */
package jallavex.communication.client.netty;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexibleNettyMessageEncoder extends MessageToByteEncoder<TOMMessage> {

    protected final Logger logger;

    protected final NodeIdentifier self;

    public FlexibleNettyMessageEncoder(NodeIdentifier self) {
        this.self = self;
        // Appending the node identifier to the class name gives each node's encoder its own
        // logger.
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
    }

    @Override
    protected void encode(ChannelHandlerContext context, TOMMessage message, ByteBuf buffer) {
        this.logger.debug("{} encodes outgoing message {}.", this.self, message);
        try {
            byte[] signatureData = null;
            byte[] msgData = message.serializedMessage;
            if(message.signed) signatureData = message.serializedMessageSignature;
            //4 -> Type of int
            int dataLength = 4 + msgData.length + 4 + (signatureData != null ? signatureData.length : 0);
            buffer.writeInt(dataLength);
            buffer.writeInt(msgData.length);
            buffer.writeBytes(msgData);
            if(signatureData != null){
                buffer.writeInt(signatureData.length);
                buffer.writeBytes(signatureData);
            }else{
                // A zero length is still written, so every frame has the same layout whether or
                // not it is signed.
                buffer.writeInt(0);
            }
            context.flush();
            this.logger.debug("{} finisehd encoding outgoing message {}.", this.self, message);
        } catch (Exception cause) {
            this.logger.error("Failed to encode client message.", cause);
        }
    }
}
