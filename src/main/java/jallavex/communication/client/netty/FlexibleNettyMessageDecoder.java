/*
 * Splits the inbound byte stream into frames and turns each frame into a TOMMessage. A frame is a
 * 4-byte big-endian length L followed by L bytes: a 4-byte content length, the serialized message,
 * a 4-byte signature length and the signature, where a signature length of zero means unsigned.
 * readFieldLength keeps both inner fields inside the frame. On the server side the decoder also
 * registers a session for each new sender in the shared table under the shared read-write lock.
 * The Netty base class keeps per-channel buffer state, so each channel needs its own instance.
 */
package jallavex.communication.client.netty;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes length-prefixed TOM messages, with an optional signature, from the Netty pipeline.
 * 
 * This class is never sharable
 *  
 */
public class FlexibleNettyMessageDecoder extends ByteToMessageDecoder {
	
	protected final Logger logger;
	
	protected final NodeIdentifier self;
	protected final boolean isClient;

	protected final ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessionTable;
	protected final ReentrantReadWriteLock sessionLock;

	public FlexibleNettyMessageDecoder(final NodeIdentifier self, final boolean isClient, final ConcurrentHashMap<NodeIdentifier, FlexibleNettyClientServerSession> sessionTable, final ReentrantReadWriteLock sessionLock) {
		this.self = self;
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.isClient = isClient;
		this.sessionTable = sessionTable;
		this.sessionLock = sessionLock;
		logger.debug("Starting {} side message decoder on {}.", isClient ? "client" : "server", self);
	}

	@Override
	protected void decode(final ChannelHandlerContext context, final ByteBuf buffer, final List<Object> list) {
		logger.debug("{} decodes incoming message...", self);
		// Netty calls decode again when more bytes arrive, so returning without reading leaves the
		// partial header for the next call.
		if (buffer.readableBytes() < 4) {
			logger.warn("Not enough bytes available...");
			return;
		}

		int dataLength = 0;
		// getInt peeks at the length without moving the reader index, so an incomplete frame stays
		// intact.
		dataLength = buffer.getInt(buffer.readerIndex());

		// A negative length cannot be framed. Every buffered byte is dropped and the channel
		// closed, because later frame boundaries can no longer be found.
		if (dataLength < 0) {
			logger.error("Received invalid message length {}, closing channel.", dataLength);
			buffer.skipBytes(buffer.readableBytes());
			context.close();
			return;
		}

		// Widening to long keeps a length near Integer.MAX_VALUE from overflowing when 4 is added.
		if (buffer.readableBytes() < (long) dataLength + 4)
			return;

		buffer.skipBytes(4);
		// For example, L=20 fits an 8-byte message and a 4-byte signature as 4+8+4+4 bytes, so
		// frameEnd lies 20 bytes past the prefix.
		final int frameEnd = buffer.readerIndex() + dataLength;

		// serialized message
		int size = readFieldLength(buffer, frameEnd);
		if (size < 0) {
			logger.error("Received message with invalid content length, discarding it.");
			// Jumping to frameEnd drops only this frame, and the next one stays aligned.
			buffer.readerIndex(frameEnd);
			return;
		}
		final byte[] data = new byte[size];
		buffer.readBytes(data);

		// serialized signature
		byte[] authenticator = null;
		size = readFieldLength(buffer, frameEnd);
		if (size < 0) {
			logger.error("Received message with invalid signature length, discarding it.");
			buffer.readerIndex(frameEnd);
			return;
		}
		if (size > 0) {
			authenticator = new byte[size];
			buffer.readBytes(authenticator);
		}

		TOMMessage message = null;
		try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais)) {

			message = new TOMMessage();
			message.rExternal(dis);

			// Keeps the exact bytes that arrived, which are the bytes a signature made in sign
			// covers.
			message.serializedMessage = data;
			if (authenticator != null) {
				message.serializedMessageSignature = authenticator;
				message.signed = true;
			}

			if (!isClient) {
				// add the sender's session to the lookup table
				sessionLock.readLock().lock();
				// is there already a session for the sender?
				if (!sessionTable.containsKey(NodeIdentifier.node(message.getSender()))) {
					sessionLock.readLock().unlock();
					logger.debug("There is no active session for {}. Trying to acquire write lock. Current lock queue estimate: {}", message.getSender(), sessionLock.getQueueLength());
					sessionLock.writeLock().lock();
					final FlexibleNettyClientServerSession cs = new FlexibleNettyClientServerSession(context.channel(), NodeIdentifier.node(message.getSender()));
					sessionTable.put(NodeIdentifier.node(message.getSender()), cs);
					logger.info("Added session for client {}. Active clients: {}", message.getSender(), sessionTable.size());
					sessionLock.writeLock().unlock();
				} else {
					sessionLock.readLock().unlock();
				}
			}
			
			list.add(message);
		} catch (ClassNotFoundException | IOException cause) {
			// A frame that fails to parse is dropped. Its bytes have already been consumed, so
			// decoding continues with the next frame.
			logger.error("Failed to decode client message.", cause);
		}
	}

	private static int readFieldLength(final ByteBuf buffer, final int frameEnd) {
		if (frameEnd - buffer.readerIndex() < 4)
			return -1;
		final int size = buffer.readInt();
		// Checks against the bytes left in this frame rather than in the whole buffer, so a field
		// cannot spill into the following frame.
		if (size < 0 || size > frameEnd - buffer.readerIndex())
			return -1;
		return size;
	}

}
