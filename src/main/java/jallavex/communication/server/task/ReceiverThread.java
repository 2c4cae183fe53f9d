/*
 * Reads one remote replica's messages off a socket stream and queues them for local use. Each
 * frame is a 4-byte length, that many serialized bytes and one flag byte. A length of -1 instead
 * marks termination by the remote side and closes the connection. Payloads are deserialized
 * through SystemMessage's class filter and are queued under receiveLock only when their sender id
 * equals the remote's. Read failures go to FlexibleServerConnection.onError, and the loop keeps
 * going while isConnected is true.
 */
package jallavex.communication.server.task;

import jallavex.communication.SystemMessage;
import jallavex.communication.server.FlexibleServerConnection;
import jallavex.identity.LocatedNodeIdentifier;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

public class ReceiverThread extends ConnectedHandlerThread {

	/**
	 * Filled with a non-blocking offer, so the capacity set by whoever builds the queue bounds how
	 * many received messages can wait before new ones are dropped.
	 */
	protected final LinkedBlockingQueue<SystemMessage> incomingQueue;
	protected final FlexibleServerConnection serverConnection;
	protected final DataInputStream socketInStream;

	protected final Lock receiveLock;

	public ReceiverThread(final LocatedNodeIdentifier self,
			final int connectionIndex, final LocatedNodeIdentifier remote,
			final AtomicBoolean isConnected,
			final LinkedBlockingQueue<SystemMessage> incomingQueue,
			final FlexibleServerConnection serverConnection,
			final DataInputStream socketInStream, final Lock receiveLock) {
		super(String.format("Receiver%d:from%d:(connection%d)", self
				.getIdentifier(), remote.getIdentifier(), connectionIndex),
				self, remote, isConnected);
		this.incomingQueue = incomingQueue;
		this.serverConnection = serverConnection;
		this.socketInStream = socketInStream;
		this.receiveLock = receiveLock;
	}

	@Override
	public void run() {
		while (this.isConnected.get()) {
			try {
				/* Read message length */
				int dataLength = this.socketInStream.readInt();
				/* A length of -1 signals termination by the remote side */
				if (dataLength == -1) {
					logger.error("{} received termination signal. Closing {}.",
							self, this.serverConnection.toString());
					this.isConnected.set(false);
					this.serverConnection.close();
					continue;
				}
				// The buffer is sized to the announced length; a negative length other than -1
				// throws NegativeArraySizeException, which the general catch below handles.
				byte[] data = new byte[dataLength];
				int read = 0;
				/* Read message */
				do {
					// read may return fewer bytes than asked, so the loop adds them up: a
					// 1000-byte frame arriving as 600 and then 400 bytes takes two passes.
					int count = this.socketInStream.read(data, read, dataLength
							- read);
					// A negative count means the stream ended in the middle of a frame;
					// EOFException is an IOException, so it reaches the onError path.
					if (count < 0) {
						throw new EOFException("Stream closed while reading message");
					}
					read += count;
				} while (read < dataLength);
				/* Read flag for MAC */
				byte hasMAC = this.socketInStream.readByte();
				/* Prepare logging (if enabled) */
				if (logger.isTraceEnabled()) {
					logger.trace("Bytes read: {}, MAC authenticted: {}", read, hasMAC);
				}
				/* Construct the SystemMessage */
				SystemMessage message = null;
				try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
						ObjectInputStream ois = new ObjectInputStream(bais)) {
					// A class the filter rejects raises InvalidClassException, which is an
					// IOException, so the message stays null and is skipped.
					ois.setObjectInputFilter(SystemMessage.MESSAGE_CLASS_FILTER);
					message = (SystemMessage) ois.readObject();
				} catch (IOException | ClassNotFoundException cause) {
					// The whole frame, flag byte included, has already been consumed, so a bad
					// payload drops only itself and the next read starts at the next frame.
					logger.error("Could not read message from {}.", this.remote);
				}

				if (message != null) {
					// TODO: could there be a problem `hasMAC == 1`...
					message.authenticated = true;
				}

				/* Skip messages that could not be deserialized */
				if (message == null) {
					continue;
				}

				/*
				 * Add constructed message to incoming message queue, if sender
				 * matches
				 */
				if (message.getSender() == this.remote.getIdentifier()) {
					// Messages naming any other sender are logged and dropped.
					this.receiveLock.lock();
					try {
						if (!this.incomingQueue.offer(message)) {
							logger.warn("Could not enqeue message {} from {}. (Inqueue full!)", message, this.remote);
						} else if (logger.isTraceEnabled()) {
							logger.trace("Received message {} from {}", message, this.remote);
						}
					} finally {
						this.receiveLock.unlock();
					}
				} else {
					logger.warn("Received message {} with wrong sender from {}.", message, this.remote);
				}
			} catch (IOException cause) {
				// Both branches end in onError. The check only chooses error logging while the
				// link was meant to stay up, and debug logging once it was closed.
				if (this.isConnected.get() && this.serverConnection.shouldBeConnected()) {
					logger.error(String.format(
							"%s cannot receive messages from replica %s! Trying to reconnect.",
							self, remote), cause);
				} else {
					logger.debug(String.format(
							"%s cannot receive messages from replica %s! Socket was closed! "
									+ "Closing this connection and its receiver!",
							self, remote), cause);
				}
				this.serverConnection.onError(cause);
			} catch (Exception cause) {
				// Other failures, such as a ClassCastException when the payload is not a
				// SystemMessage, are only logged; onError is not called for them.
				if (this.isConnected.get()) {
					logger.error(String.format(
							"%s cannot receive messages from replica %s! Shutting down.",
							self, remote), cause);
				} else {
					logger.debug(String.format(
							"%s cannot receive messages from replica %s! Connection was already closed!",
							self, remote), cause);
				}
			}
		}
	}
}
