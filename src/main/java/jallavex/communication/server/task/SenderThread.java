/*
 * Drains serialized payloads from outQueue and writes each one to a remote replica's socket
 * stream. Each frame is a 4-byte big-endian length, the payload and a zero flag byte, the layout
 * ReceiverThread reads. A failed write goes to FlexibleServerConnection.onError, and that frame is
 * not sent again. If isConnected turns false after a payload was taken, the payload is offered
 * back to the queue and the thread ends.
 */
package jallavex.communication.server.task;

import jallavex.communication.server.FlexibleServerConnection;
import jallavex.identity.LocatedNodeIdentifier;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SenderThread extends ConnectedHandlerThread {

	protected final LinkedBlockingQueue<byte[]> outQueue;
	protected final FlexibleServerConnection serverConnection;
	protected final DataOutputStream socketOutStream;

	public SenderThread(final LocatedNodeIdentifier self,
			final int connectionIndex, final LocatedNodeIdentifier remote,
			final AtomicBoolean isConnected,
			final LinkedBlockingQueue<byte[]> outQueue,
			final FlexibleServerConnection serverConnection,
			final DataOutputStream socketOutStream) {
		super(String.format("Sender%d:to%d:(connection%d)",
				self.getIdentifier(), remote.getIdentifier(), connectionIndex),
				self, remote, isConnected);
		this.outQueue = outQueue;
		this.serverConnection = serverConnection;
		this.socketOutStream = socketOutStream;
	}

	@Override
	public void run() {
		logger.info("Sender for {} started", this.remote);
		while (this.isConnected.get()) {
			byte[] messageData = null;
			// The 500 ms timeout lets the loop re-check isConnected at least that often while the
			// queue is empty. An interrupt leaves messageData null, and the loop just continues.
			try {
				/* Take data from out queue */
				messageData = this.outQueue.poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignore) {
				logger.warn(String
						.format(
								"Sender for %s has been interrupted while polling messages from the out"
										+ "going queue.", this.remote.toString()),
						ignore);
			}
			if (messageData == null) {
				continue;
			}
			/* Second check of isConnect due to data polling may take many time */
			if (this.isConnected.get()) {
				logger.debug("Sending data to, RemoteId:{}", this.remote);
				/* Try to write data to socket */
				try {
					// For a 300-byte payload the frame is 305 bytes: 0x00 0x00 0x01 0x2C, then the
					// payload at offsets 4 to 303, then the flag at 304.
					byte[] data = new byte[5 + messageData.length];
					int value = messageData.length;

					System.arraycopy(new byte[] { (byte) (value >>> 24),
							(byte) (value >>> 16), (byte) (value >>> 8),
							(byte) value }, 0, data, 0, 4);
					System.arraycopy(messageData, 0, data, 4,
							messageData.length);
					System.arraycopy(new byte[] { (byte) 0x00 }, 0, data, 4
							+ messageData.length, 1);
					// The whole frame goes out in a single write call.
					this.socketOutStream.write(data);
				} catch (IOException cause) {
					logger.error(String.format(
							"Sending message to %s failed! Closing socket and reconnect.",
							this.remote.getName()), cause);
					this.serverConnection.onError(cause);
				}
			} else {
				// offer puts the payload back at the tail without blocking, so it may now come
				// after later payloads, and a full queue loses it.
				logger
						.warn("Reinsert message, since sender was closed!");
				/*
				 * Insert data back to out queue, since connection is not set up
				 * at the moment
				 */
				if (!this.outQueue.offer(messageData)) {
					logger.warn(
							"Inserting message failed, since queue is full!");
				}
				// The thread stops after this one reinsert rather than waiting for the flag to
				// come back.
				break;
			}
		}
		logger.info("Sender for {} stopped", this.remote);
	}

}
