package provisioning.backend.netty;

import jallavex.identity.NodeIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.backend.DefaultProvisioningBackendSkeleton;
import provisioning.backend.ProvisioningBackendSkeleton;
import provisioning.backend.ProvisioningClientProxy;
import provisioning.backend.ProvisioningReplier;
import provisioning.model.AttachNodeRequest;
import provisioning.model.AttachNodeResponse;
import provisioning.model.CorrelatedProvisioningMessage;
import provisioning.model.ProvisioningRequest;
import provisioning.model.ProvisioningResponse;
import provisioning.model.WakeNodeRequest;
import provisioning.model.WakeNodeResponse;

/**
 * Handler for the client connections. Handles the logic of client
 * requests and passes them to a {@link ProvisioningBackendSkeleton}.
 */
@ChannelHandler.Sharable
public class NettyProvisioningBackendHandler extends SimpleChannelInboundHandler<CorrelatedProvisioningMessage>
		implements Closeable,
		ProvisioningReplier.CoordinationReplier,
		ProvisioningClientProxy {

	/** Logger of this class */
	protected final Logger logger;

	/** Backend this handler belongs to */
	protected final NettyProvisioningBackend backend;

	/** Skeleton handling the request */
	protected final ProvisioningBackendSkeleton skeleton;
	/** Executor service for handling incoming requests */
	protected final ExecutorService executorService;

	/** Channels to which this handler is still open */
	protected final Set<ChannelHandlerContext> openChannels;

	/** contains the requests currently processed in this handler */
	protected final Map<MessageIdentifier, ChannelHandlerContext> inflightChannels;
	/** Requests that have been received but not responded */
	protected final Map<MessageIdentifier, ProvisioningRequest> pendingRequests;

	/**
	 * One instance is shared by all client channels of a backend run. Request state is therefore
	 * keyed by client and correlation id, not by connection.
	 */
	public NettyProvisioningBackendHandler(NettyProvisioningBackend backend) {
		super();
		this.backend = ObjectArguments.objectNotNull(backend);
		// The logger name carries the backend identity, so several backends in one JVM log under
		// distinct names.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + "#" + backend.getIdentifier().identify());

		// Initialize the skeleton
		skeleton = new DefaultProvisioningBackendSkeleton(backend);

		executorService = Executors.newCachedThreadPool();

		// Child channels run on several event loops and responses are sent from executor threads.
		openChannels = ConcurrentHashMap.newKeySet();
		inflightChannels = new ConcurrentHashMap<>();
		pendingRequests = new ConcurrentHashMap<>();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.info("Channel {} activated! Current open channels: {}", ctx.name(), openChannels.size());
		openChannels.add(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		logger.info("Channel {} is inactive, closing connection!", ctx.name());
		cleanupChannel(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, CorrelatedProvisioningMessage message) throws Exception {
		final MessageIdentifier identifier = new MessageIdentifier(message.getClient(), message.getCorrelationIdentifier());

		// Only requests are handled. Any other message is logged and dropped without a response.
		if ( ! (message instanceof ProvisioningRequest)) {
			logger.error("Received coordination message {} that is no request! Cannot handle {}.",
					identifier, message);
			return;
		}

		final ProvisioningRequest request = (ProvisioningRequest) message;
		logger.debug("Received request {}: {}.", identifier, request);

		// A repeated client and correlation id is dropped, whether identical or conflicting. The
		// first request stays pending and keeps its channel.
		if (pendingRequests.containsKey(identifier)) {
			if (request.equals(pendingRequests.get(identifier))) {
				logger.warn("Request {} was already received! Ingoring request.", identifier);
			} else {
				logger.warn("Message {} was already received as different message {}! Ingoring message!",
						identifier, pendingRequests.get(identifier));
			}

			return;
		}
		pendingRequests.put(identifier, request);

		// Both maps must be filled before receiveRequest, whose response looks up the channel in
		// inflightChannels.
		inflightChannels.put(identifier, ctx);
		receiveRequest((ProvisioningRequest) message);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// ClosedChannelException is an IOException, so it is tested first to avoid closing an
		// already closed channel. Cleanup runs in every case, even if closing throws.
		try {
			// If error is due to closed channel, still go to finally
			if (cause instanceof ClosedChannelException) {
				logger.warn("Channel is closed!", cause);
			// Close channel, if it is IO or general processing error
			} else if (cause instanceof IOException || cause instanceof Exception) {
                logger.error("Channel {} is not ready! Closing channel.", ctx.channel(), cause);
                closeChannel(ctx);
            }
		} finally {
			cleanupChannel(ctx);
		}
	}

	@Override
	public void close() {
		logger.debug("Closing {} open channels.", openChannels.size());
		// Iterate over a copy, as closing a channel removes it from the open channels
		for (ChannelHandlerContext ctx : new ArrayList<>(openChannels)) {
			closeChannel(ctx);
		}
		// Interrupts workers still waiting for a quorum.
		executorService.shutdownNow();

		// Leftovers are only reported, not retried.
		if (openChannels.size() > 0 || inflightChannels.size() > 0) {
			logger.warn("After cleanup, there are still {} channels open and {} inflight" +
							"requests.", openChannels.size(), inflightChannels.size());
		}
	}

	protected void closeChannel(ChannelHandlerContext ctx) {
		logger.debug("Closing channel {}.", ctx.name());
		// ctx.close() may trigger channelInactive, which also removes ctx from openChannels. The
		// removal in cleanupChannel is harmless when repeated.
		ctx.close();
		cleanupChannel(ctx);
	}

	/**
	 * Cleanup for a channel. Removes all requests that are associated with
	 * the channel.
	 */
	protected void cleanupChannel(ChannelHandlerContext ctx) {
		logger.debug("Cleanup channel {}.", ctx.name());
		removeInflightRequestsOfChannel(ctx);

		openChannels.remove(ctx);
	}

	protected void removeInflightRequestsOfChannel(ChannelHandlerContext ctx) {
		// Removing through the iterator avoids ConcurrentModificationException. Pending entries
		// are dropped with the channel, so a later response for them finds no context and is only
		// logged. The client may then resend the same id.
		Iterator<Map.Entry<MessageIdentifier, ChannelHandlerContext>> it = inflightChannels.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<MessageIdentifier, ChannelHandlerContext> entry = it.next();
			if (ctx.equals(entry.getValue())) {
				logger.debug("Removing message {}, as channel {} was already closed!",
						entry.getKey(), entry.getValue().name());
				pendingRequests.remove(entry.getKey());
				it.remove();
			}
		}

	}

	@Override
	public void sendResponse(ProvisioningResponse response) {
		final MessageIdentifier identifier = new MessageIdentifier(response.getClient(), response.getCorrelationIdentifier());
		logger.debug("Sending response {} for request {} from backend {} to client {}.",
				response,
				identifier,
				response.getBackend().toString(),
				response.getClient().getName());

		// Pending is cleared even when no channel is found, so the same id is accepted again
		// afterwards.
		pendingRequests.remove(identifier);

		final ChannelHandlerContext context = inflightChannels.remove(identifier);

		if (context == null) {
			logger.warn("No inflight channel found for response {}.", response);
			return;
		}

		context.channel().writeAndFlush(response);
	}

	/** Handle the received client request and pass it to the concrete instance interface */
	@Override
	public void receiveRequest(ProvisioningRequest request) {
		logger.debug("Received request {} at backend {}.",
				request,
				request.getBackend().toString());

		// Only wake and attach requests get a response. Other types stay pending until their
		// channel is cleaned up.
		// The skeleton blocks until the quorum of the request forms, so it runs on the executor:
		// the event loop must stay free to read the other requests of that quorum.
		switch (request.getType()) {
		case WakeNodeRequest:
		case AttachNodeRequest:
			final NettyBackendTaskWorker worker = new NettyBackendTaskWorker(skeleton, request);
			executorService.execute(() -> {
				try {
					sendResponse(worker.call());
				} catch (Exception cause) {
					logger.error("Handling request {} failed!", request, cause);
					final MessageIdentifier identifier = new MessageIdentifier(request.getClient(), request.getCorrelationIdentifier());
					pendingRequests.remove(identifier);
					inflightChannels.remove(identifier);
				}
			});
			break;
		default:break;
		}
	}

	@Override
	public void confirmAttachNode(AttachNodeResponse response) {
		sendResponse(response);
	}

	@Override
	public void confirmWakeNode(WakeNodeResponse response) {
		sendResponse(response);
	}

	/**
	 * Key of both request maps: an equal client node and correlation id mean the same request.
	 */
	public static class MessageIdentifier {
		protected final NodeIdentifier node;
		protected final long correlationIdentifier;

		public MessageIdentifier(NodeIdentifier node, long correlationIdientifier) {
			this.node = ObjectArguments.objectNotNull(node);
			this.correlationIdentifier = correlationIdientifier;
		}

		/**
		 * @return the node
		 */
		public NodeIdentifier getNode() {
			return node;
		}

		/**
		 * @return the correlationIdentifier
		 */
		public long getCorrelationIdentifier() {
			return correlationIdentifier;
		}

		@Override
		public int hashCode() {
			// Example: node hash 5 and correlation id 3 give 37*(37*17+5)+3 = 37*634+3 = 23461.
			int result = 17;

			result = 37 * result + node.hashCode();
			result = 37 * result + Long.hashCode(correlationIdentifier);

			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}

			if ( ! (o instanceof MessageIdentifier)) {
				return false;
			}

			final MessageIdentifier other = (MessageIdentifier) o;

			return this.node.equals(other.node) && this.correlationIdentifier == other.correlationIdentifier;
		}

		@Override
		public String toString() {
			// Renders as node name and id, e.g. "alpha::42".
			return String.format("%s::%d",
					node.getName(), correlationIdentifier);
		}
	}

}
