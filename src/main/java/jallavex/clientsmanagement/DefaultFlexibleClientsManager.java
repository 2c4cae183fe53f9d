/*
 * Keeps one FlexibleClientData per client id and routes every request through it. requestReceived
 * enqueues a request and registers it with requestsTimer, getRequests builds a batch by taking
 * requests round-robin across clients, and the requestsOrdered variants remove decided requests
 * and unwatch them. The client map is only touched under clientsLock, which is reentrant, so
 * methods already holding it may call getClientData. isEnabled is cleared by pause and close and
 * set by resume; while it is cleared, the pending-request queries report nothing.
 */
package jallavex.clientsmanagement;

import jallavex.UncheckedJallaVexException;
import jallavex.communication.ServerCommunicationSystem;
import jallavex.communication.client.netty.ClientCommunication;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.state.checkpoint.Checkpoint;
import jallavex.state.checkpoint.DecidedRequests;
import jallavex.synchronization.DefaultFlexibleRequestsTimer;
import jallavex.synchronization.FlexibleRequestsTimer;
import jallavex.synchronization.GroupSynchronizationTrigger;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.server.RequestVerifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class manages clients and their pending requests.
 *
 */
public class DefaultFlexibleClientsManager implements FlexibleClientsManager {

	// replica group
	protected final Logger logger;
	protected final NodeIdentifier self;
	protected final ReplicaGroupManager groupManager;

	// clients and requests
	protected final ClientCommunication communication;
	protected final RequestVerifier verifier;
	protected final FlexibleRequestsTimer requestsTimer;
	/**
	 * Client state is created lazily by getClientData and dropped all at once by clear, and it is
	 * only read or written while clientsLock is held.
	 */
	protected final Map<Integer, FlexibleClientData> clientsData;

	protected final ReentrantLock clientsLock = new ReentrantLock();

	/**
	 * Counts accepted requests: it rises on each successful enqueue and falls only when
	 * removeOrderedRequest reports a removal. The same counter is also passed into
	 * FlexibleClientData.enqueue.
	 */
	protected final AtomicInteger pendingClientRequests;
	/**
	 * Holds the receptionTimeNs of the last accepted request and stays -1 until the first request
	 * is accepted.
	 */
	protected long lastRequestReceptionTime = -1;

	protected final boolean useSignatures;
	protected final boolean useBenchmarkSignatures;
	/**
	 * Non-null only when signature mode 2 is configured, in which case it is shared by every
	 * FlexibleClientData this manager creates.
	 */
	protected final SignerVerifiers benchmarkSigner;

	protected final AtomicBoolean isEnabled;

	public DefaultFlexibleClientsManager(ReplicaGroupManager groupManager, ClientCommunication communication,
			GroupSynchronizationTrigger groupSynchronizationTrigger, RequestVerifier verifier) {
		self = groupManager.getNodeIdentifier();
		this.groupManager = groupManager;
		this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + self.getIdentifier());

		this.communication = communication;
		this.clientsData = new HashMap<>();

		this.requestsTimer = new DefaultFlexibleRequestsTimer(groupManager, groupSynchronizationTrigger);
		this.verifier = verifier;

		this.useSignatures = groupManager.getConfiguration().getSecurityConfiguration().useSignatures();
		// signature mode 2 selects benchmark signatures
		this.useBenchmarkSignatures = groupManager.getConfiguration().getSecurityConfiguration().getUseSignatures() == 2;
		if (useBenchmarkSignatures) {
			this.benchmarkSigner = new SignerVerifiers(groupManager);
		} else {
			this.benchmarkSigner = null;
		}

		this.isEnabled = new AtomicBoolean(true);
		this.pendingClientRequests = new AtomicInteger(0);

		logger.info("Created {} on {}.", this.getClass().getSimpleName(), self);
	}

	@Override
	public void onCheckpointCreated(Checkpoint checkpoint) {
		// Forwards the checkpoint to each known client under the lock, so no client can be added
		// or cleared during the pass.
		clientsLock.lock();
		try {
			for (FlexibleClientData clientData : clientsData.values()) {
				clientData.onCheckpointCreated(checkpoint);
			}
		} finally {
			clientsLock.unlock();
		}
	}

	@Override
	public long getLastReceptionTime() {
		return lastRequestReceptionTime;
	}
	
	@Override
	public FlexibleClientData getClientData(int clientId) {
		// An unknown id gets a new FlexibleClientData that is stored before returning, so this
		// never returns null. Lookups made only to remove a request also register the client.
		this.clientsLock.lock();
		FlexibleClientData clientData = null;
		try {
			clientData = this.clientsData.get(clientId);
			if (clientData == null) {
				if (useBenchmarkSignatures) {
					clientData = new FlexibleClientData(groupManager, communication, clientId, verifier, benchmarkSigner);
				} else {
					clientData = new FlexibleClientData(groupManager, communication, clientId, verifier);
				}
				this.clientsData.put(clientId, clientData);
			}
		} finally {
			this.clientsLock.unlock();
		}
		return clientData;
	}

	@Override
	@Deprecated
	public LinkedList<TOMMessage> getPendingRequests() {
		return null;
	}

	@Override
	public List<TOMMessage> getRequests() {
		return getRequests(groupManager.getConfiguration().getCommunicationConfiguration().getMaxBatchSize());
	}

	@Override
	public List<TOMMessage> getRequests(int maximumRequests) {
		// Builds the batch round-robin: pass n takes each client's n-th pending request, skips
		// those already proposed, and marks the ones it takes as proposed so later calls skip
		// them. Example with cap 3, clients in list order A holding a0 a1 a2 and B holding b0:
		// pass 0 yields a0 b0, then pass 1 yields a1 and returns at the cap, leaving a2 for a
		// later batch.
		LinkedList<TOMMessage> result = new RequestList();
		clientsLock.lock();
		try {
			List<FlexibleClientData> clientDataList = new ArrayList<>(clientsData.values());
			if (groupManager.getConfiguration().getCommunicationConfiguration().getFairBatch()) {
				// Fair batching reshuffles the client order on each call, so the same clients are
				// not always first when the cap cuts a pass short.
				Collections.shuffle(clientDataList);
			}
			logger.debug("Number of active clients: {}", clientDataList.size());
			boolean hasMoreRequests = true;
			int iteration = 0;
			// Stops when a pass finds no n-th request in any client or the cap is reached, so a
			// cap of zero or less yields an empty list.
			while (hasMoreRequests && (result.size() < maximumRequests)) {
				hasMoreRequests = false;
				for (FlexibleClientData clientData : clientDataList) {
					TOMMessage request = clientData.getNthPendingRequest(iteration);
					if (request != null) {
						hasMoreRequests = true;
						if (!request.alreadyProposed) {
							result.add(request);
							request.alreadyProposed = true;
							if (result.size() == maximumRequests) {
								return result;
							}
						}
					}
				}
				iteration++;
			}
			return result;
		} finally {
			clientsLock.unlock();
		}
	}

	@Override
	public boolean havePendingRequests() {
		// Reports no pending work while disabled, and only requests not yet proposed count.
		if (!isEnabled.get()) {
			return false;
		}
		clientsLock.lock();
		try {
			for (FlexibleClientData clientData : clientsData.values()) {
				if (clientData.hasUnproposedPendingRequest()) {
					return isEnabled.get(); // re-checked in case the manager was disabled meanwhile
				}
			}
		} finally {
			clientsLock.unlock();
		}
		return false;
	}

	@Override
	public int countPendingRequests() {
		int result = 0;
		if (!isEnabled.get()) {
			return result;
		}
		clientsLock.lock();
		try {
			// Sums each client's unproposed requests, so the result can be lower than
			// pendingClientRequests, which also includes proposed requests not yet removed.
			for (FlexibleClientData clientData : clientsData.values()) {
				result += clientData.countUnproposedPendingRequest();
			}
		} finally {
			clientsLock.unlock();
		}
		return result;
	}

	@Override
	@Deprecated
	public boolean isPending(int id) {
		throw new UncheckedJallaVexException("Not used anymore!");
	}

	@Override
	@Deprecated
	public TOMMessage getPending(int id) {
		throw new UncheckedJallaVexException("Not used anymore!");
	}

	@Override
	@Deprecated
	public boolean requestReceived(TOMMessage request, boolean fromClient, ServerCommunicationSystem cs) {
		throw new IllegalStateException("Not implemented");
	}
	
	@Override
	public boolean requestReceived(TOMMessage request, boolean fromClient) {
		if (logger.isDebugEnabled()) {
			logger.debug("Received request {}{}.", request, fromClient ? " from client" : "");
		}
		clientsLock.lock();
		try {
			FlexibleClientData clientData = getClientData(request.getSender());
			// Only an accepted request updates the reception time, the pending counter and
			// requestsTimer. A rejected one leaves all three unchanged and returns false.
			if (clientData.enqueue(request, fromClient, pendingClientRequests)) {
				this.lastRequestReceptionTime = request.receptionTimeNs;

				pendingClientRequests.incrementAndGet();

				if (requestsTimer != null) {
					requestsTimer.watch(request);
				}

				return true;
			} else {
				return false;
			}
		} finally {
			clientsLock.unlock();
		}
	}

	@Override
	public void requestsOrdered(TOMMessage[] requests, boolean recovery) {
		logger.debug("Removing {} ordered requests from clients manager.", requests.length);
		// The lock is held for the whole array, so removing one batch does not interleave with
		// enqueues or batch building.
		clientsLock.lock();
		try {
			for (TOMMessage request : requests) {
				requestOrdered(request, recovery);
			}
		} finally {
			clientsLock.unlock();
		}
	}

	@Override
	public void requestsOrdered(DecidedRequests requests) {
		logger.warn("Removing {} checkpoint requests from clients manager.", requests.size());
		clientsLock.lock();
		try {
			for (FlexibleClientData clientData : clientsData.values()) {
				// Each client drops the requests it holds that the decided requests cover, and
				// only those removed are unwatched.
				List<TOMMessage> removedRequests = clientData.removeOrderedRequests(requests);
				for (TOMMessage request : removedRequests) {
					requestsTimer.unwatch(request);
				}
			}
		} finally {
			clientsLock.unlock();
		}
	}
	
	@Override
	public void requestsOrdered(TOMMessage[] requests) {
		requestsOrdered(requests, false);
	}

	/**
	 * Unwatches before removing, and lowers the pending counter only when the client actually held
	 * the request, so an ordered request seen twice is counted down once.
	 */
	protected void requestOrdered(TOMMessage request, boolean recovery) {
		if (requestsTimer != null) {
			requestsTimer.unwatch(request, recovery);
		}

		FlexibleClientData clientData = getClientData(request.getSender());
		if (clientData.removeOrderedRequest(request, recovery)) {
			this.pendingClientRequests.decrementAndGet();
		}
	}

	@Override
	public ReentrantLock getClientsLock() {
		// Callers cannot obtain the lock: this throws on every call.
		throw new UnsupportedOperationException("Not implemented!");
	}
	
	@Override
	public void close() throws IOException {
		logger.info("Closing {} on {}.", this.getClass().getSimpleName(), self);
		// Disabling first makes the pending-request queries report nothing while the timer is
		// closed and the client map is cleared.
		isEnabled.set(false);
		requestsTimer.close();
		clear();
	}

	@Override
	public void clear() {
		clientsLock.lock();
		try {
			clientsData.clear();
		} finally {
			clientsLock.unlock();
		}
		logger.info("ClientsManager cleared.");
	}

	@Override
	public int numClients() {
		clientsLock.lock();
		try {
			return clientsData.size();
		} finally {
			clientsLock.unlock();
		}
	}

	@Override
	public void pause() {
		logger.info("Pausing {} on {}.", this.getClass().getSimpleName(), self);
		// Only the query methods check isEnabled, so requestReceived and getRequests keep working
		// while paused. The requests timer is paused as well.
		isEnabled.set(false);
		requestsTimer.pause();
	}

	@Override
	public void resume() {
		logger.info("Resuming {} on {}.", this.getClass().getSimpleName(), self);
		isEnabled.set(true);
		requestsTimer.resume();
	}

	@Override
	public boolean hasRequests() {
		// The queue operations delegate to the manager methods, so they share their enabled-flag
		// and locking behavior.
		return havePendingRequests();
	}

	@Override
	public int size() {
		return countPendingRequests();
	}

	@Override
	public boolean enqueue(TOMMessage message, boolean receivedFromClient) {
		boolean enqueued = requestReceived(message, receivedFromClient);
		return enqueued;
	}

}
