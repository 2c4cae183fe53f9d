package jallavex.clientsmanagement;

import jallavex.authentication.SignerVerifier;
import jallavex.communication.client.netty.ClientCommunication;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.state.checkpoint.Checkpoint;
import jallavex.state.checkpoint.CheckpointReceiver;
import jallavex.state.checkpoint.DecidedRequests;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.server.RequestVerifier;

import de.evrevo.util.arguments.ObjectArguments;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to store per client request/reply data when running with a {@link FlexibleClientsManager}.
 */
public class FlexibleClientData implements ClientData, CheckpointReceiver {

	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final ReplicaGroupManager groupManager;
	protected final ClientCommunication communication;
	protected final RequestVerifier verifier;

	ReentrantLock clientLock = new ReentrantLock();
	protected final NodeIdentifier client; // ID of the client

	protected int session = -1;
	protected int lastMessageReceived = -1;
	protected long lastMessageReceivedTime = 0;
	protected int lastMessageDelivered = -1;

	protected int lastCheckpointInstance = -1;

	protected final Map<Integer, TOMMessage> pendingRequests;
	protected final OrderedRequests orderedRequests;
	protected final Map<Integer, TOMMessage> outOfSequenceRequests;

	protected final boolean useSignatures; // Ask replica to use signatures or not?
	protected final SignerVerifier signatureVerificator;
	protected final boolean useBenchmarkSignatures;
	protected final SignerVerifiers benchmarkSigner;
	protected final PublicKey publicKey; // Public key of the client

	public FlexibleClientData(ReplicaGroupManager groupManager, ClientCommunication communication, int clientId, RequestVerifier verifier) {
		this(groupManager, communication, clientId, verifier, true, false, null);
	}
	public FlexibleClientData(ReplicaGroupManager groupManager, ClientCommunication communication, int clientId, RequestVerifier verifier, SignerVerifiers benchmarkSigner) {
		this(groupManager, communication, clientId, verifier, false, true, ObjectArguments.objectNotNull(benchmarkSigner));
	}

	protected FlexibleClientData(ReplicaGroupManager groupManager, ClientCommunication communication, int clientId, RequestVerifier verifier, boolean useSignatures, boolean useBenchmarkSignatures, SignerVerifiers benchmarkSigner) {
		this.groupManager = groupManager;
		this.self = groupManager.getNodeIdentifier();
		this.client = NodeIdentifier.node(clientId);
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName()+this.self.getIdentifier()+"::"+this.client.getIdentifier());
		this.communication = communication;
		this.verifier = verifier;
		this.pendingRequests = new LinkedHashMap<>();
		this.orderedRequests = new OrderedRequests();
		this.outOfSequenceRequests = new LinkedHashMap<>();

		this.useSignatures = useSignatures;
		if (this.useSignatures) {
			this.signatureVerificator = groupManager.getConfiguration().getSecurityConfiguration().createSignerVerifier();
			// Clients are not in the group view; their keys come from the key loader.
			this.publicKey = groupManager.getConfiguration().getPublicKey(client.getIdentifier());
		} else {
			this.signatureVerificator = null;
			this.publicKey = null;
		}

		this.useBenchmarkSignatures = useBenchmarkSignatures;
		this.benchmarkSigner = benchmarkSigner;
	}
	@Override
	public void onCheckpointCreated(Checkpoint checkpoint) {
		clientLock.lock();
		try {
			if (logger.isDebugEnabled()) logger.debug("Clearing {} on checkpoint {}.", orderedRequests, checkpoint);
			orderedRequests.onCheckpointCreated(checkpoint);
		} finally {
			clientLock.unlock();
		}
	}

	@Override
	public int getSession() {
		clientLock.lock();
		try {
			return this.session;
		} finally {
			clientLock.unlock();
		}
	}

	/**
	 * Updates the session of a client. <code>lastMessageDelivered</code> and
	 * <code>lastMessageReceived</code> are reset to -1 and the {@link #orderedRequests},
	 * {@link #pendingRequests} and {@link #outOfSequenceRequests} are cleared.
	 *
	 * @param newSessionIdentifier The session identifier which is set as the current session identifier.
	 */
	public void updateSession(int newSessionIdentifier) {
		clientLock.lock();
		try {
			this.session = newSessionIdentifier;
			this.lastMessageDelivered = -1;
			this.lastMessageReceived = -1;

			this.pendingRequests.clear();
			this.orderedRequests.clear();
			this.outOfSequenceRequests.clear();
		} finally {
			clientLock.unlock();
		}
	}

	protected void resendReplyIfAvailable(TOMMessage request, boolean fromClient) {
		TOMMessage cachedRequest = orderedRequests.get(request.getId());
		if (fromClient && cachedRequest != null && cachedRequest.reply != null) {
			// The request is already ordered by the service, but the client did not
			// receive the response. Resend the reply.
			TOMMessage reply = orderedRequests.get(request.getId()).reply;

			reply.recvFromClient = true;
			// Try to send the cached reply
			logger.info("Resend cached reply {}.", reply);
			communication.send(NodeIdentifier.node(request.getSender()), reply);
		}
	}

	public boolean enqueue(TOMMessage request, boolean fromClient, AtomicInteger totalPendingRequestsCount) {
		logReceptionStats(request, System.currentTimeMillis(), System.nanoTime());

		clientLock.lock();
		try {
			if (this.session != request.getSession()) {
				if (this.session == -1 && pendingRequests.size() == 0) {
					logger.debug("Current session {} does not match request session {} of request {}. Updating client session and invalidating {} requests!",
							this.session, request.getSession(), request, pendingRequests.size());
				} else {
					logger.warn("Current session {} does not match request session {} of request {}. Updating client session and invalidating {} requests!",
							this.session, request.getSession(), request, pendingRequests.size());
				}
				// Parked out-of-sequence requests were counted as pending when they arrived.
				totalPendingRequestsCount.getAndAdd((pendingRequests.size() + outOfSequenceRequests.size()) * -1);
				updateSession(request.getSession());
			}

			if (this.orderedRequests.containsKey(request.getId())) {
				logger.debug("Request {} was already ordered! Ignoring message while resending reply.", request);
				resendReplyIfAvailable(request, fromClient);
				return false;
			}

			if (pendingRequests.containsKey(request.getId())) {
				TOMMessage alreadyReceivedRequest = pendingRequests.get(request.getId());
				if (!request.deepEquals(alreadyReceivedRequest)) {
					logger.error("Recently received message {} does not match already received message {}!", request, alreadyReceivedRequest);
					return false;
				}
				// Make sure log get reception time of older instance
				request.receptionTimeNs = alreadyReceivedRequest.receptionTimeNs;
				request.receptionTimeMs = alreadyReceivedRequest.receptionTimeMs;
				logger.debug("Request {} was already received as {}!", request, alreadyReceivedRequest);
				return false;
			}

			// If the request is coming from the client and we are configured to drop client requests, drop them once the number of requests exceeds the limit.
			if (fromClient && groupManager.getConfiguration().getCommunicationConfiguration().isDropClientRequests()
					&& totalPendingRequestsCount.get() > groupManager.getConfiguration().getCommunicationConfiguration().getMaxClientRequests()) {
				logger.warn("Cannot handle client request {}. There are already {} requests. Dropping request silently!", request, totalPendingRequestsCount.get());
				this.registerDroppedRequest(request);
				return false;
			}

			if (lastMessageDelivered >= request.getSequence()) {
				if (fromClient) {
					return false;
				} else {
					/**
					 * Must ignore the sequence index is the lower than the last one received,
					 * to avoid an attack by a byzantine leader replying old operations.
					 */
					logger.warn("The sequence index of the proposed request is outdated! Could be a replay attack of the leader. Ignoring request {}.", request);
					return false;
				}
			} else if (lastMessageReceived == -1 || request.getSequence() > lastMessageReceived) {
				if ((groupManager.getConfiguration().getGroupConfiguration().isBFT()) && (!verifier.isValidRequest(request))) {
					logger.warn("Message {} from client {} is invalid!", request, request.getSender());
					return false;
				}
				if (request.signed) {
					if (useBenchmarkSignatures && !benchmarkSigner.verify()
							|| useSignatures && !verifySignature(request.serializedMessage, request.serializedMessageSignature)) {
						logger.error("Signature of client {} for message {} could not be verified!", request.getSender(), request);
						return false;
					}
				} else {
					logger.debug("Message {} from client {} is not signed!", request, request.getSender());
				}

				logger.debug("Message {} from client {} is valid", request, request.getSender());
				request.recvFromClient = fromClient;

				if (lastMessageReceived + 1 == request.getSequence()
						|| lastMessageReceived == -1
						|| lastMessageDelivered + 1 == request.getSequence()) {
					while (request != null) {
						this.pendingRequests.put(request.getId(), request);
						this.lastMessageReceived = request.getSequence();
						this.lastMessageReceivedTime = request.receptionTimeNs;
						request = outOfSequenceRequests.remove(this.lastMessageReceived + 1);
					}

					return true;
				} else {
					logger.warn("Received request {} out ouf sequence! Expected {} but received {}. There are currently {} other requests out of sequence: {}",
							request, lastMessageReceived+1, request.getSequence(), outOfSequenceRequests.size(), outOfSequenceRequests.values());
					outOfSequenceRequests.put(request.getSequence(), request);

					request = outOfSequenceRequests.remove(lastMessageReceived+1);
					while (request != null) {
						this.pendingRequests.put(request.getId(), request);
						this.lastMessageReceived = request.getSequence();
						this.lastMessageReceivedTime = request.receptionTimeNs;
						request = outOfSequenceRequests.remove(this.lastMessageReceived + 1);
					}

					return true;
				}
			} else {
				logger.warn("Message {} from client {} is not in sequence! Expected {}, but received {}!",
						request, request.getSender(), lastMessageReceived+1, request.getSequence());
				return false;
			}
		} finally {
			clientLock.unlock();
		}
	}

	protected void registerDroppedRequest(TOMMessage request) {
		clientLock.lock();
		try {
			this.lastMessageReceived = request.getSequence();
			this.lastMessageReceivedTime = System.nanoTime();
		} finally {
			clientLock.unlock();
		}
	}

	protected void logReceptionStats(TOMMessage request, long receptionTimeMs, long receptionTimeNs) {
		if (request.receptionTimeMs <= 0) request.receptionTimeMs = receptionTimeMs;
		if (request.receptionTimeNs <= 0) {
			logger.debug("Setting reception time of {}. Reception time was {}, which {} <= 0. ", receptionTimeNs, request.receptionTimeNs, (request.receptionTimeNs <= 0 ? "is" : "is not"));
			request.receptionTimeNs = receptionTimeNs;
		}
	}

	/**
	 * This method informs the last message delivered to the client
	 * @return The session last message delivered to the client
	 */
	@Override
	public int getLastMessageDelivered() {
		return lastMessageDelivered;
	}

	/**
	 * This method informs the last message received from the client
	 * @return The session last message received from the client
	 */
	@Override
	public int getLastMessageReceived() {
		return lastMessageReceived;
	}

	@Override
	public long getLastMessageReceivedTime() {
		return lastMessageReceivedTime;
	}

	/**
	 * Use this method to verify signature of clients
	 *
	 * @param message transmitted message
	 * @param signature transmitted signature
	 * @return true if signature is valid, false otherwise
	 */
	@Override
	public boolean verifySignature(byte[] message, byte[] signature) {
		try {
			return signatureVerificator.verifySignature(publicKey, message, signature);
		} catch (InvalidKeyException | SignatureException cause) {
			logger.error("Verifying signature failed!", cause);
			return false;
		}
	}

	/**
	 * Removes the given request from the pending requests.
	 * Adds the request to the log of ordered requests and updates the local last message delivered index.
	 *
	 * @param request The request to remove.
	 * @return True if the request was found in the pending requests, otherwise false.
	 */
	@Override
	public boolean removeOrderedRequest(TOMMessage request) {
		return removeOrderedRequest(request, false);
	}

	/**
	 * Removes the given request from the pending requests.
	 * Adds the request to the log of ordered requests and updates the local last message delivered index.
	 *
	 * @param request The request to remove.
	 * @return True if the request was found in the pending requests, otherwise false.
	 */
	public boolean removeOrderedRequest(TOMMessage request, boolean fromStateTransfer) {
		clientLock.lock();
		try {
			orderedRequests.put(request.getId(), request);
			lastMessageDelivered = request.getSequence();
			if (pendingRequests.remove(request.getId()) != null) {
				return true;
			} else if (fromStateTransfer) {
				logger.debug("Recently during state tranfer ordered request {} was not found in pending requests!", request);
			} else {
				logger.warn("{} Recently ordered request {} was not found in pending requests!", fromStateTransfer, request);
			}
		} finally {
			clientLock.unlock();
		}
		return false;
	}

	/**
	 * Removes all requests contained in the {@link DecidedRequests} from the pending requests.
	 * Adds all removed requests to the log of ordered requests and updates the local last message delivered index.
	 *
	 * @param requests The requests to remove.
	 * @return The list of removed requests, i.e. all pending requests for this client which are contained in the {@link DecidedRequests}.
	 */
	public List<TOMMessage> removeOrderedRequests(DecidedRequests requests) {
		List<TOMMessage> requestsToRemove = new ArrayList<>();
		clientLock.lock();
		try {
			for (TOMMessage request : pendingRequests.values()) {
				if (requests.isContained(request.getId())) {
					requestsToRemove.add(request);
				}
			}
			if (!requestsToRemove.isEmpty()) {
				for (TOMMessage request : requestsToRemove) {
					pendingRequests.remove(request.getId());
					orderedRequests.put(request.getId(), request);
					lastMessageDelivered = request.getSequence();
				}
			}
		} finally {
			clientLock.unlock();
		}
		return requestsToRemove;
	}

	@Override
	public boolean removeRequest(TOMMessage request) {
		this.lastMessageDelivered = request.getSequence();
		boolean result = this.pendingRequests.remove(request.getId()) != null;
		this.orderedRequests.put(request.getId(), request);

		Iterator<TOMMessage> it = this.pendingRequests.values().iterator();
		while (it.hasNext()) {
			TOMMessage msg = it.next();
			if (msg.getSequence() < request.getSequence())
				it.remove();
		}

		return result;
	}

	/**
	 * This method retrieves the reply to a certain message from the ordered requests.
	 *
	 * @param requestIdentifier The id of the message to get the reply.
	 *
	 * @return The reply to the message or null if not available.
	 */
	@Override
	public TOMMessage getReply(int requestIdentifier) {
		if (this.orderedRequests.containsKey(requestIdentifier)) {
			return orderedRequests.get(requestIdentifier).reply;
		}
		return null;
	}

	/**
	 * Checks if the list of pending requests contains at least one unproposed request.
	 *
	 * @return True if a pending request has not been proposed yet, i.e. if at least one pending request's
	 * {@link TOMMessage#alreadyProposed} is false.
	 */
	public boolean hasUnproposedPendingRequest() {
		clientLock.lock();
		try {
			for (TOMMessage request : this.pendingRequests.values()) {
				if (!request.alreadyProposed) {
					return true;
				}
			}
		} finally {
			clientLock.unlock();
		}
		return false;
	}

	public int countUnproposedPendingRequest() {
		int result = 0;
		clientLock.lock();
		try {
			for (TOMMessage request : this.pendingRequests.values()) {
				if (!request.alreadyProposed) {
					result++;
				}
			}
		} finally {
			clientLock.unlock();
		}
		return result;
	}

	/**
	 * Returns the n-th element of the pending requests or null if there are not more than n items.
	 *
	 * @param n : The index of the pending requests to retrieve (starting from 0)
	 * @return the n-th element of the pending requests or null
	 */
	public TOMMessage getNthPendingRequest(int n) {
		clientLock.lock();
		try {
			if (pendingRequests.size() <= n) {
				return null;
			}
			return new ArrayList<>(pendingRequests.values()).get(n);
		} finally {
			clientLock.unlock();
		}
	}

	@Override
	public Lock getClientLock() {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public int getClientId() {
		return client.getIdentifier();
	}

	@Override
	public void setSession(int session) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public List<TOMMessage> getPendingRequests() {
		return new ArrayList<>(this.pendingRequests.values());
	}

	@Override
	public List<TOMMessage> getOrderedRequests() {
		return orderedRequests.values();
	}

	@Override
	@Deprecated
	public void setLastMessageDelivered(int lastMessageDelivered) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	@Deprecated
	public void setLastMessageReceivedTime(long lastMessageReceivedTime) {
		throw new UnsupportedOperationException("I will set my internals alone...");
	}

	@Override
	@Deprecated
	public void setLastMessageReceived(int lastMessageReceived) {
		throw new UnsupportedOperationException("I will set my internals alone...");
	}
}
