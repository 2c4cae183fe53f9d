/*
 * Client-side proxy that sends requests to a replica group, collects the replies in
 * quorum-checking inflight contexts, and retries across view changes. A synchronous call in invoke
 * publishes one InflightRequest under inflightLock, multicasts it, and blocks on the
 * ongoingRequest semaphore until handleSynchronousResponse releases it or the timeout expires. The
 * outcome then returns the content, returns null, throws, or re-sends after a newer view is
 * established. Asynchronous calls keep one context per operation id in inflightRequests and report
 * to a completion listener. handleServiceResponse routes every reply through probe handling, then
 * view responses, then asynchronous contexts, then the synchronous one. Latency probes from view
 * members build per-correlation measurements that decorate outgoing requests once confirmed, and a
 * daemon timer sends an empty ordered request as a heartbeat.
 */
package jallavex.tom.flex.sender;

import jallavex.UncheckedJallaVexException;
import jallavex.group.GroupViewIndex;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.ClientAddress;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measurement.ClientLatencyMeasurements;
import jallavex.optimization.latencies.measurement.OneToManyNodesLatencyMeasurement;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.optimization.latencies.message.ClientServerMeasurementsMessage;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;
import jallavex.tom.util.ByteUtils;
import jallavex.tom.util.Extractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultServiceProxy extends ViewUpdatingTotalOrderMulticastSender implements FlexibleServiceProxy {

	protected final long HEARTBEAT_MS = 5000L;
	/**
	 * Checked by startHeartbeat before each scheduling; once stopHeartbeat clears it, a running
	 * heartbeat task no longer reschedules itself.
	 */
	protected final AtomicBoolean isHeartbeatEnabled;
	/**
	 * Daemon timer, so a pending heartbeat does not keep the JVM alive; after cancel() it cannot
	 * schedule again.
	 */
	protected Timer timer;
	protected HeartbeatTask heartbeat = null;

	/**
	 * Reentrant lock held for the whole of a synchronous invoke, including nested retries and
	 * heartbeats, so only one synchronous request of this proxy is in flight at a time.
	 */
	protected final ReentrantLock canSendLock = new ReentrantLock();
	/**
	 * Reply comparator from the caller; when none is given, the default treats two replies as
	 * matching only when their bytes are equal.
	 */
	protected final Comparator<byte[]> comparator;
	protected final Extractor extractor;

	/**
	 * Seeded with the current time; used only to choose the full-reply replica for hashed
	 * requests.
	 */
	protected final Random rand = new Random(System.currentTimeMillis());

	/**
	 * The single synchronous request awaiting replies, or null when none is awaited; read and
	 * written only under inflightLock.
	 */
	protected InflightRequest inflightRequest;

	/**
	 * Starts with zero permits; handleSynchronousResponse releases one when the inflight request
	 * completes, and the waiting invoke acquires it with a timeout.
	 */
	protected final Semaphore ongoingRequest = new Semaphore(0);
	/**
	 * Guards inflightRequest and the permit handling of ongoingRequest, so clearing the request
	 * and draining permits happen atomically against arriving responses.
	 */
	protected final ReentrantLock inflightLock = new ReentrantLock();

	/**
	 * Guards inflightRequests and requestsAlias; it is reentrant because response handling can
	 * issue a new asynchronous request while holding it.
	 */
	protected final ReentrantLock asynchronousInflightLock = new ReentrantLock();

	/**
	 * Asynchronous request contexts keyed by operation id, as returned by invokeAsynchronously.
	 */
	protected final HashMap<Integer, AsynchronousInflightRequest> inflightRequests;
	/**
	 * Maps the operation id of an unordered asynchronous request to the id of its ordered re-send,
	 * so clearAsynchronousRequest can follow the chain.
	 */
	protected final HashMap<Integer, Integer> requestsAlias;
	/**
	 * Latency measurements keyed by probe correlation id; guarded by clientMeasurementsLock.
	 */
	protected final Map<Integer, ClientLatencyMeasurements> clientMeasurements;
	/**
	 * Highest optimization iteration confirmed so far, starting at -1; probes of lower iterations
	 * are ignored.
	 */
	protected final AtomicInteger highestOptimizationIteration;
	/**
	 * Correlation ids recorded per optimization iteration, used by cleanUp to close all
	 * measurements of superseded iterations.
	 */
	protected final Map<Integer, List<Integer>> iterationCorrelationMapping;
	protected final ReentrantLock clientMeasurementsLock = new ReentrantLock();
	/**
	 * Measurement that is applied to every outgoing request while set; it is set when a probe is
	 * confirmed and cleared by sendLatencies for the same correlation id.
	 */
	protected ClientLatencyMeasurements currentClientMeasurements;
	/**
	 * Sequence of the last synchronous request that completed with a value quorum, starting at -1;
	 * only used to pick the log level for late responses.
	 */
	protected final AtomicInteger lastReceivedSynchronousRequest;

	/**
	 * Uses the "config" directory and no client address; through the constructor chain the
	 * heartbeat is enabled and the default comparator and extractor apply.
	 */
	public DefaultServiceProxy(int processIdentifier) {
		this(processIdentifier, "config", null);
	}

	public DefaultServiceProxy(int processIdentifier, ClientAddress clientAddress) {
		this(processIdentifier, "config", clientAddress);
	}

	public DefaultServiceProxy(int processIdentifier, String configurationDirectory) {
		this(processIdentifier, configurationDirectory, null, null, null);
	}

	public DefaultServiceProxy(int processIdentifier, String configurationDirectory, ClientAddress clientAddress) {
		this(processIdentifier, configurationDirectory, clientAddress, null, null);
	}

	public DefaultServiceProxy(int processIdentifier, String configurationDirectory, ClientAddress clientAddress,
			Comparator<byte[]> replyComparator, Extractor replyExtractor) {
		this(processIdentifier, configurationDirectory, clientAddress, replyComparator, replyExtractor, true);
	}

	/**
	 * Full constructor: null comparator or extractor select the defaults, and withHeartbeat
	 * decides whether the first heartbeat is scheduled.
	 */
	public DefaultServiceProxy(int processIdentifier, String configurationDirectory, ClientAddress clientAddress,
			Comparator<byte[]> replyComparator, Extractor replyExtractor, boolean withHeartbeat) {
		super(processIdentifier, configurationDirectory, clientAddress);
		comparator = replyComparator != null ? replyComparator : new Comparator<byte[]>() {

			@Override
			public int compare(byte[] o1, byte[] o2) {
				// Equal arrays compare as 0, and every other pair as -1.
				return Arrays.equals(o1, o2) ? 0 : -1;
			}

		};
		extractor = replyExtractor != null ? replyExtractor : new Extractor() {

			@Override
			public TOMMessage extractResponse(TOMMessage[] replies, int sameContent, int lastReceived) {
				// Default extraction returns the reply stored at index lastReceived, ignoring
				// sameContent.
				return replies[lastReceived];
			}

		};

		inflightRequests = new HashMap<>();
		requestsAlias = new HashMap<>();
		clientMeasurements = new HashMap<>();
		highestOptimizationIteration = new AtomicInteger(-1);
		iterationCorrelationMapping = new HashMap<>();
		lastReceivedSynchronousRequest = new AtomicInteger(-1);

		// The thread name carries this node's identifier so heartbeat threads of several proxies
		// can be told apart.
		this.timer = new Timer("Heartbeat"+self.getIdentifier(), true);
		this.isHeartbeatEnabled = new AtomicBoolean(withHeartbeat);
		// Schedules the first heartbeat five seconds after construction when enabled.
		this.startHeartbeat();
	}

	@Override
	public void startHeartbeat() {
		// Each task runs once; the next one is scheduled only when the previous run finishes, so
		// the interval is 5000 ms plus the duration of the heartbeat request.
		long timeout = 5000L;
		if(isHeartbeatEnabled.get()) {
			heartbeat = new HeartbeatTask(timeout);
			timer.schedule(heartbeat, timeout);
		}
	}

	@Override
	public void stopHeartbeat() {
		if(isHeartbeatEnabled.get()) {
			isHeartbeatEnabled.set(false);
			timer.cancel();
		}
	}

	class HeartbeatTask extends TimerTask {
		protected final long intervalMs;

		public HeartbeatTask(long intervalMs) {
			this.intervalMs = intervalMs;
		}

		@Override
		public void run() {
			// Sends an empty ordered request through the normal synchronous path, so it waits for
			// canSendLock and up to the default timeout; failures are logged and the next
			// heartbeat is scheduled anyway.
			logger.debug("Sending heartbeat after {} ms and starting new timer.", intervalMs);
			try {
				invokeOrdered(new byte[0]);
			} catch (RuntimeException cause) {
				logger.error("Sending heartbeat failed!", cause);
			}
			startHeartbeat();
		}
	}

	@Override
	public byte[] invokeOrdered(byte[] request) {
		return invoke(request, TOMMessageType.ORDERED_REQUEST, defaultInvokeTimeoutMs);
	}

	@Override
	public byte[] invokeOrdered(byte[] request, TOMMessageType type) {
		return invoke(request, type, defaultInvokeTimeoutMs);
	}

	@Override
	public byte[] invokeOrdered(byte[] request, int timeoutMs) {
		return invoke(request, TOMMessageType.ORDERED_REQUEST, timeoutMs);
	}

	@Override
	public byte[] invokeOrdered(byte[] request, TOMMessageType type, int timeoutMs) {
		return invoke(request, type, timeoutMs);
	}

	@Override
	public byte[] invokeUnordered(byte[] request) {
		return invoke(request, TOMMessageType.UNORDERED_REQUEST, defaultInvokeUnorderedTimeoutMs);
	}

	@Override
	public byte[] invokeUnordered(byte[] request, int timeoutMs) {
		return invoke(request, TOMMessageType.UNORDERED_REQUEST, timeoutMs);
	}

	@Override
	public byte[] invokeUnorderedHashed(byte[] request) {
		return invoke(request, TOMMessageType.UNORDERED_HASHED_REQUEST, defaultInvokeUnorderedTimeoutMs);
	}

	@Override
	public byte[] invokeUnorderedHashed(byte[] request, int timeoutMs) {
		return invoke(request, TOMMessageType.UNORDERED_HASHED_REQUEST, timeoutMs);
	}

	/**
	 * Builds the request with this session, a sequence id generated for the request type, a fresh
	 * operation id and the current view index, then delegates to the message-based invoke.
	 */
	public byte[] invoke(byte[] request, TOMMessageType requestType, int timeoutMs) {
		canSendLock.lock();
		try {
			// The lock is taken again inside the delegated call; because it is reentrant, the
			// nested acquire only raises the hold count.
			return invoke(
					new TOMMessage(self.getIdentifier(), this.getSession(), this.generateSequenceIdentifier(requestType),
							this.generateOperationId(), request, this.groupManager.getIndex(), requestType),
							timeoutMs);
		} finally {
			canSendLock.unlock();
		}
	}

	/**
	 * Sends one request and blocks until the reply quorums are decided or timeoutMs passes. It
	 * returns the reply content, or null on a timeout without usable quorums or when no newer view
	 * can be obtained. It throws when n-f replies share a view but no value quorum forms for an
	 * ordered request, and otherwise re-sends itself with a newer view index or as an ordered
	 * request.
	 */
	public byte[] invoke(TOMMessage message, int timeoutMs) {
		InflightRequest localInflightRequest = null;
		canSendLock.lock();
		try {
			logger.debug("Trying to send message: {}", message);

			// generate request context
			if(message.getReqType() == TOMMessageType.UNORDERED_HASHED_REQUEST) {
				// set the id of the replica that is supposed to send the reply in the request, to
				// get a full reply from the correct replica and hashed replys from the other
				// replicas
				NodeIdentifier replyReplica = this.getRandomlyReplyReplica();
				// The chosen replica returns the full reply while the others return hashes, and
				// the HashedInflightRequest compares them with the configured digester.
				message.setReplyServer(replyReplica.getIdentifier());
				logger.debug("Set node {} as reply replica for hashed request {}", replyReplica, message);
				// create an inflight request with a hash comparator
				localInflightRequest = new HashedInflightRequest(self, message, groupManager.getCurrentView().getActiveView(),
						replyReplica, configuration.getSecurityConfiguration().createDigester());
			} else {
				// Non-hashed requests collect replies from both the active and the passive nodes
				// of the current view.
				localInflightRequest = new InflightRequest(self, message, groupManager.getCurrentView().getActiveView(),
						groupManager.getCurrentView().getPassiveView());
			}

			// maybe add current measurements to the request
			ClientLatencyMeasurements localCurrentClientMeasurements = this.currentClientMeasurements;
			// The field is read once into a local because sendLatencies can clear it concurrently.
			if(localCurrentClientMeasurements != null) {
				logger.debug("Processing client measurement on message {}.", message);
				localCurrentClientMeasurements.processServiceMessage(message);
			}

			logger.trace("Sending out message and updating inflight request to message {}.", message);
			inflightLock.lock();
			try {
				// The request is published before the multicast, so a reply arriving immediately
				// finds it in handleSynchronousResponse.
				this.inflightRequest = localInflightRequest;
			} finally {
				inflightLock.unlock();
			}

			// send request
			multicast(message);
			logger.debug("{} sent request {}. Waiting for {} matching replies.", self, message,
					localInflightRequest.getValueQuorumSize());

			// wait for response
			boolean receivedResponseInTime = false;

			boolean resend = false;
			boolean resendOrdered = false;
			ReconfigurableStandbyGroupView updatedView = null;
			TOMMessage response = null;

			try {
				// Returns false on timeout; an interrupt is logged and treated like a timeout.
				receivedResponseInTime = ongoingRequest.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignore) {
				logger.error(String.format("%s was interrupted while waiting for the sending semaphore!", self.toString()),
						ignore);
			}

			// received response or not
			if (!receivedResponseInTime) {
				// Clearing the request and draining permits under inflightLock makes any later
				// reply see no matching inflight request, so a late release cannot satisfy the
				// next call.
				inflightLock.lock();
				try {
					this.inflightRequest = null;
					ongoingRequest.drainPermits();
				} finally {
					inflightLock.unlock();
				}
				// check if the inflight request has already collected enough responses so the
				// timeout can be ignored
				if(localInflightRequest.isViewIndexQuorumReached()) {
					// View indexes agree but the release never arrived, so the call gives up and
					// returns null instead of retrying.
					logger.error(
							"Sending request failed! {} reached timout of {} milliseconds for request {}, even though enough responses have been received.",
							self, timeoutMs, localInflightRequest.getRequest());
					logger.warn("InflightRequest: {}", localInflightRequest.debug());
					return null;
				}
				else {
					// Enough replies arrived but they disagree on the view, so the latest view is
					// fetched from them and the request is re-sent with it.
					if(localInflightRequest.receivedEnoughResponses()) {
						// received responses 2f+1 but without a view quorum
						logger.error("Sending request failed! {} reached timout of {} milliseconds for request {}. Received enough resonses but there was no view quorum. Broadcasting view request!", self, timeoutMs, localInflightRequest.getRequest());
						logger.warn("InflightRequest: {}", localInflightRequest.debug());
						resend = true;
						updatedView = getLatestView(localInflightRequest);
						if(updatedView == null) {
							logger.error("Sending request failed! {} could not get updated view from available replicas!", self);
							return null;
						}
					}
					else {
						logger.error("Sending request failed! {} reached timout of {} milliseconds for request {}, while not enough responses have been received.",
								self, timeoutMs, localInflightRequest.getRequest());
						logger.warn("InflightRequest: {}", localInflightRequest.debug());
						return null;
					}
				}
			}
			// check if value quorum has not been reached
			else if (!localInflightRequest.isValueQuorumReached() && localInflightRequest.isViewIndexQuorumReached()
					&& (message.getReqType() == TOMMessageType.UNORDERED_REQUEST
					|| message.getReqType() == TOMMessageType.UNORDERED_HASHED_REQUEST)) {
				// Unordered reads may diverge between replicas; with agreeing views but no value
				// quorum the request is retried as ordered.
				logger.warn(
						"{} received {} replies in matching view {} but no response could be extracted for unordered request. Resending as ordered reuqest! ",
						self, localInflightRequest.getCollectedReplyCount(), localInflightRequest.getViewIndex(),
						localInflightRequest.debug());
				logger.warn("InflightRequest: {}", localInflightRequest.debug());
				resendOrdered = true;
			} else if (!localInflightRequest.isViewIndexQuorumReached()) {
				// Replies disagree on the view index, so the newest view among them is fetched
				// before re-sending.
				logger.warn(
						"{} received {} replies but no matching view coud be extracted! Broadcasting view request!", self,
						localInflightRequest.getCollectedReplyCount());
				logger.warn("InflightRequest: {}", localInflightRequest.debug());
				// quorum of responses from current view with same content received, but no
				// matching view; request new view
				resend = true;
				updatedView = getLatestView(localInflightRequest);
				if(updatedView == null) {
					logger.error("Sending request failed! {} could not get updated view from available replicas!", self);
					return null;
				}
			} else if (!localInflightRequest.isValueQuorumReached() && localInflightRequest.isViewIndexQuorumReached()) {
				// Reached only for non-unordered request types, because the unordered case with
				// the same quorum state is handled above.
				throw new UncheckedJallaVexException("Received n-f replies without f+1 of them matching.");
			} else if (localInflightRequest.isValueQuorumReached() && localInflightRequest.isViewIndexQuorumReached()) {
				// Both quorums hold; the extracted response decides whether the request was
				// rejected for an invalid view or answered.
				response = localInflightRequest.getResponse();
				// An INVALID_VIEW reply means the replicas refused the request's view index; the
				// request is re-sent with the view carried by the replies, or with the latest view
				// if the replies do not agree on one.
				if(response.getReqType() == TOMMessageType.INVALID_VIEW) {
					if(localInflightRequest.isViewQuorumReached()) {
						updatedView = localInflightRequest.getView();
						logger.info("{} received {} replies but there was a view change! Resend request with new view {}.", self,
								localInflightRequest.getCollectedReplyCount(), updatedView.getIndex());
						logger.info("InflightRequest: {}", localInflightRequest.debug());
						resend = true;
					}
					else {
						logger.warn(
								"{} received {} replies but without matching view! Request latest view.", self,
								localInflightRequest.getCollectedReplyCount());
						logger.warn("InflightRequest: {}", localInflightRequest.debug());
						resend = true;
						updatedView = getLatestView(localInflightRequest);
						if(updatedView == null) {
							logger.error("Sending request failed! {} could not get updated view from available replicas!", self);
							return null;
						}
					}
				}
				else {
					// quorums reached so proceed
					if(localInflightRequest.isViewQuorumReached()) {
						// The request succeeded, but the replies carry a newer view, which is
						// installed before the content is returned.
						updatedView = localInflightRequest.getView();
						logger.info("{} received {} replies but there was a view change! Updating view to new view {}.", self,
								localInflightRequest.getCollectedReplyCount(), updatedView.getIndex());
						logger.info("InflightRequest: {}", localInflightRequest.debug());
						establishView(updatedView);
					}
					// Recording the sequence makes later replies with an equal or lower sequence
					// count as expected stragglers in the debug log.
					lastReceivedSynchronousRequest.set(response.getSequence());
					logger.info("{} received response: {} ({} byte long response)", self.getName(), response, response.getContent().length);
					return response.getContent();
				}
			}
			else {
				logger.error("This code should not be reachend! Check your logic!");
				logger.warn("InflightRequest: {}", localInflightRequest.debug());
				throw new RuntimeException("This code should not be reachend! Check your logic!");
			}

			// The view is installed before the re-send is built, so the new message carries the
			// new view index.
			if(updatedView != null) {
				logger.info("Received response carries a new view {}, which replaces currently active view {}.", updatedView.getView(), this.groupManager.getIndex(), localInflightRequest.debug());
				establishView(updatedView);
			}
			inflightLock.lock();
			try {
				// Cleared here because the re-send publishes its own inflight request.
				this.inflightRequest = null;
			} finally {
				inflightLock.unlock();
			}

			if(resendOrdered || resend) {
				// The copy carries the current session and the view index installed just above.
				TOMMessage resendMessage = TOMMessage.fromRequest(message, sessionCounter.get(),
						groupManager.getCurrentView().getIndex());
				if (resendOrdered) {
					resendMessage.setType(TOMMessageType.ORDERED_REQUEST); // retry unordered request as ordered
				}
				// Each retry waits up to the full timeoutMs again and nests inside this call while
				// the same locks are held.
				return invoke(resendMessage, timeoutMs);
			}
			else {
				// Every branch above either returns, throws or sets resend or resendOrdered, so
				// reaching this point breaks that invariant.
				throw new IllegalStateException("This code should only be reached with a message to resend!");
			}
		} finally {
			canSendLock.unlock();
		}
	}

	/**
	 * Adds one reply to the synchronous inflight request and wakes the waiting invoke when the
	 * request completes or when every expected reply has arrived. The caller's inflightRequest
	 * argument is used for adding, while the field decides whether the reply still belongs to the
	 * current operation.
	 */
	public void handleSynchronousResponse(TOMMessage response, InflightRequest inflightRequest) {
		inflightLock.lock();
		try {
			logger.debug("Handle synchronous response {} from {}: {}", response.getSequence(),
					response.getSender(), response);

			// ignore responses that belong to other operation context
			if (this.inflightRequest == null
					|| this.inflightRequest.getRequest().getOperationId() != response.getOperationId()) {
				// Late replies whose sequence is above the last completed synchronous request are
				// logged as warnings, and older ones only at debug level.
				if(lastReceivedSynchronousRequest.get() < response.getSequence()) {
					logger.warn( "Inflight request was already cleared! Ignoring outdated response {}! Current inflight request is {}!",
						response, inflightRequest);
				}
				else {
					logger.debug( "Inflight request was already cleared! Ignoring outdated response {}! Current inflight request is {}!",
							response, inflightRequest);
				}
				return;
			}

			// addResponse returns true once the required matching replies are collected; the
			// semaphore is released even without a value quorum, and invoke then examines the
			// quorums.
			if (inflightRequest.addResponse(response)) {
				// received required number of matching response
				if (inflightRequest.isValueQuorumReached()) {
					// Records the sequence only when a value quorum was reached.
					lastReceivedSynchronousRequest.set(response.getSequence());
				}
				this.inflightRequest = null;
				ongoingRequest.release();
			} else if (inflightRequest.receivedAllResponses()) {
				// All replies arrived without completion; the newest view among them is used only
				// to choose the log message, and the waiting invoke is released to decide on a
				// retry.
				ReconfigurableStandbyGroupView latestView = getLatestView(inflightRequest);
				if (latestView != null
						&& latestView.getIndex().compareTo(groupManager.getCurrentView().getIndex()) == 1) {
					// got received a view update in the last replies
					logger.warn("There was a view update from {} but no view quorum. Latest received view is {}!",
							groupManager.getCurrentView().getIndex(), latestView.getIndex());
				} else {
					logger.error(
							"Received already all ({}) responses for request {} without building a value quorum! This ship will go down...",
							inflightRequest.getCollectedReplyCount(), inflightRequest.getRequest());
				}
				this.inflightRequest = null;
				ongoingRequest.release();
			} else {
				logger.debug(
						"Synchronously processed response from {} with sequence number {} and {} bytes long content. I received {} requests so far.",
						response.getSender(), response.getSequence(), response.getContent().length,
						inflightRequest.getCollectedReplyCount());
			}
		} finally {
			inflightLock.unlock();
		}
	}

	/**
	 * Routes one incoming reply: probes first, then view responses, then a matching asynchronous
	 * context, and finally the synchronous inflight request.
	 */
	@Override
	public void handleServiceResponse(TOMMessage response) {
		logger.debug("Received response {} from {} ({} bytes content): {}", response.getOperationId(),
				response.getSender(), response.getContent().length, response);

		// A probe is processed even when the message also carries a regular reply; only probes
		// this node started end processing here.
		if (response.getProbe() != null) {
			MeasuringProbe probe = response.getProbe();
			handleProbe(probe, response);

			if (probe.getSource().equals(self)) {
				logger.debug("Received a probe response {}. No further response processing required!", probe);
				return;
			}
		}

		// View responses are consumed by handleViewResponse and never reach the request contexts.
		if (response.getReqType().equals(TOMMessageType.VIEW_RESPONSE)) {
			logger.debug("Received a view response {}. No further response processing required!", response);
			handleViewResponse(response);
			return;
		}

		int operationIdentifier = response.getOperationId();
		asynchronousInflightLock.lock();
		try {
			// An asynchronous context with the same operation id takes the reply, so it is never
			// also counted for a synchronous request; the reply is handled while
			// asynchronousInflightLock is held.
			if (inflightRequests.containsKey(operationIdentifier)) // if the message is delivered using asynchronous
																	// mode
			{
				// handle asynchronous request;
				handleAsynchronousResponse(response, inflightRequests.get(operationIdentifier));
				return; // prevent the same response that has dilivered using asynchronous mode to be handled
						// in synchronous mode too.
			}
		} finally {
			asynchronousInflightLock.unlock();
		}

		// handleSynchronousResponse takes inflightLock again, which the reentrant lock allows.
		inflightLock.lock();
		try {
			// handle synchronous request only if there is a waiting inflight request
			if (this.inflightRequest != null)
				handleSynchronousResponse(response, inflightRequest);
			else if (response.getSequence() > lastReceivedSynchronousRequest.get()){
				logger.debug("{} discards response {}, since no responses are expected!", self, response);
			}
			else {
				logger.debug("{} discards response {}, since no responses are expected!", self, response);
			}
		} finally {
			inflightLock.unlock();
		}
	}

	/**
	 * Sends to the group's default receivers, since an empty target list makes the four-argument
	 * variant ask the group manager for them.
	 */
	@Override
	public int invokeAsynchronously(byte[] request, ServiceRequestCompletionListener listener,
			TOMMessageType type) {
		return this.invokeAsynchronously(request, Collections.emptyList(), listener, type);
	}

	/**
	 * Registers an asynchronous context and sends the request, returning its operation id. That id
	 * is the key under which replies are matched and under which clearAsynchronousRequest removes
	 * the context.
	 */
	@Override
	public int invokeAsynchronously(byte[] content, List<? extends NodeIdentifier> targets,
			ServiceRequestCompletionListener listener, TOMMessageType type) {
		logger.debug("{} sends request {} asynchronously to {}.", self, type, targets);
		asynchronousInflightLock.lock();
		try {
			// The operation id is generated under asynchronousInflightLock, so it is registered
			// before any other asynchronous request can use the map.
			int operationId = this.generateOperationId();
			TOMMessage message = new TOMMessage(self.getIdentifier(), this.sessionCounter.get(),
					this.generateSequenceIdentifier(type), operationId, content, this.groupManager.getIndex(),
					type);

			// The context collects replies from the active and passive nodes of the view current
			// at sending time.
			AsynchronousInflightRequest inflightRequest = new AsynchronousInflightRequest(self, message,
					groupManager.getCurrentView().getActiveView(), groupManager.getCurrentView().getPassiveView(),
					listener);

			logger.debug("Storing request context for request {}.", message);
			// Stored before the multicast, with the lock held across the send, so a reply handled
			// on another thread waits on the lock and then finds the context.
			inflightRequests.put(operationId, inflightRequest);

			ClientLatencyMeasurements localCurrentClientMeasurements = this.currentClientMeasurements;
			if (localCurrentClientMeasurements != null) {
				localCurrentClientMeasurements.processServiceMessage(message);
			}

			// Null or empty targets fall back to the group manager's receiver list for this
			// message.
			if (targets == null || targets.isEmpty())
				targets = groupManager.getReceiverList(message);

			multicast(message, targets);
			return operationId;
		} finally {
			asynchronousInflightLock.unlock();
		}
	}

	/**
	 * Feeds one reply into an asynchronous context and, once it is decided, notifies both listener
	 * overloads and removes the context. A decided reply from a newer view installs that view, and
	 * an unordered request answered in a newer view is re-sent once as ordered. Exceptions,
	 * including those thrown by the listener, are logged and not rethrown.
	 */
	protected void handleAsynchronousResponse(TOMMessage response, AsynchronousInflightRequest inflightRequest) {
		logger.debug("Handle asynchronous response {} from {}: {}", response.getSequence(),
				response.getSender(), response);

		// Without a listener nothing could be reported, so the reply is not recorded at all.
		if (inflightRequest.getCompletionListener() == null) {
			logger.warn("{} received {}, but there is no completion listener! Aborting further request processing!",
					self, response);
			return;
		}

		try {
			// true means both a value and a view quorum were reached, so the extracted response is
			// authoritative.
			if (inflightRequest.addResponse(response)) {
				// received a response with value and view quorum
				response = inflightRequest.getResponse();
				GroupViewIndex viewIndex = inflightRequest.getViewIndex();
				// Views only need handling when the quorum's view index differs from the installed
				// one.
				if (!viewIndex.isEqual(groupManager.getIndex())) {
					// The replicas rejected the request's view: the listener learns of the
					// failure, the context is dropped, and the quorum's view is installed.
					if (response.getReqType() == TOMMessageType.INVALID_VIEW) {
						// process response with invalidated view
						logger.warn(
								"Received response with invalidated view! Clearing request and perform view change.");
						inflightRequest.getCompletionListener().onRequestFailed(inflightRequest.getRequest());
						inflightRequest.getCompletionListener().onRequestFailed(inflightRequest.getRequest(), inflightRequest);
						// clear asynchronous request to not get any additional messages
						this.clearAsynchronousRequest(response.getOperationId());

						// verify received view and update if applicable
						establishView(inflightRequest.getView());
						return;
					}

					// compareTo returning 1 means the quorum's view is newer than the installed
					// one.
					if (viewIndex.compareTo(groupManager.getIndex()) == 1) {
						establishView(inflightRequest.getView());
						// An unordered read answered in a newer view is re-sent as ordered, unless
						// this id already has an alias, which limits the re-send to once per id.
						if (!this.requestsAlias.containsKey(response.getOperationId())
								&& response.getReqType() == TOMMessageType.UNORDERED_REQUEST) {
							logger.info("{} tries to resend the read-only request with explicit ordering.", self);
							inflightRequest.getCompletionListener()
									.resetOrderCharacteristics(inflightRequest.getRequest());
							// The new ordered request reuses the same listener, so the caller
							// learns the result under the new operation id.
							int id = this.invokeAsynchronously(inflightRequest.getRequest().getContent(),
									inflightRequest.getCompletionListener(), TOMMessageType.ORDERED_REQUEST);
							// The alias lets clearing the old id also clear the re-sent request;
							// the old context is removed so further replies to it are ignored.
							this.requestsAlias.put(response.getOperationId(), id);
							this.inflightRequests.remove(response.getOperationId());
							return;
						}
					} else if (viewIndex.compareTo(groupManager.getIndex()) == -1) {
						// Replies from an older view are logged but still delivered below.
						logger.warn("Received response from already replaced view {}. Currently active view: {}",
								viewIndex, groupManager.getIndex());
					}
				}
				// Both listener overloads are called, the second one also receiving the inflight
				// context.
				inflightRequest.getCompletionListener().onRequestComplete(response);
				inflightRequest.getCompletionListener().onRequestComplete(response, inflightRequest);
				this.clearAsynchronousRequest(response.getOperationId());
			} else if (inflightRequest.receivedAllResponses()) {
				// collected all responses, but no value and/or view quorum reached
				ReconfigurableStandbyGroupView latestView = getLatestView(inflightRequest);

				// All replies arrived without quorums; a newer view among them is installed, but
				// the request is reported as failed either way.
				if (latestView != null
						&& latestView.getIndex().compareTo(groupManager.getCurrentView().getIndex()) == 1) {
					// got received a view update in the last replies
					logger.info("There was an view update from {} to {}!", groupManager.getCurrentView().getIndex(),
							latestView.getIndex());
					establishView(inflightRequest.getView());
				} else {
					logger.error(
							"Received already all ({}) responses for request {} without building a value quorum! This ship will go down...",
							inflightRequest.getCollectedReplyCount(), inflightRequest.getRequest());
				}
				inflightRequest.getCompletionListener().onRequestFailed(inflightRequest.getRequest());
				inflightRequest.getCompletionListener().onRequestFailed(inflightRequest.getRequest(), inflightRequest);
				this.clearAsynchronousRequest(response.getOperationId());
			} else {
				logger.debug(
						"Asynchronously processed response from {} with sequence number {} and content {}. I received {} requests so far.",
						response.getSender(), response.getSequence(), ByteUtils.encodeBase64(response.getContent()),
						inflightRequest.getCollectedReplyCount());
			}
		} catch (Exception cause) {
			// Catching here keeps a failing listener or view change from propagating into the
			// message receiving path.
			logger.error("Processing response failed!", cause);
		}
	}

	/**
	 * Removes the context for an operation id and for every re-send chained through requestsAlias.
	 * For example, with alias 7 to 12, clearing 7 removes context 7, takes 12 from the alias map,
	 * removes context 12, and stops because 12 has no alias.
	 */
	public void clearAsynchronousRequest(int operationId) {
		asynchronousInflightLock.lock();
		try {
			Integer id = new Integer(operationId);
			// Each pass also deletes the alias entry it follows, so the chain is consumed as it is
			// walked.
			do {
				this.inflightRequests.remove(id);
				id = this.requestsAlias.remove(id);
			} while (id != null);
		} finally {
			asynchronousInflightLock.unlock();
		}
	}

	/**
	 * Looks up the measurement for the message's correlation id under the lock and lets it process
	 * the message for the given target; without a measurement the message goes out unchanged.
	 */
	@Override
	protected TOMMessage onSendMeasuringMessage(NodeIdentifier target, TOMMessage message) {
		logger.debug("Apply probe to message: {}", message);
		ClientLatencyMeasurements measurements;
		clientMeasurementsLock.lock();
		try {
			measurements = clientMeasurements.get(message.measuringCorrelationIdentifier);
		} finally {
			clientMeasurementsLock.unlock();
		}
		if (measurements != null) {
			return measurements.processServiceMessage(target, message);
		}

		return message;
	}

	/**
	 * Handles a latency probe carried by a reply. A probe from a member of the current view is
	 * answered at once and feeds the measurement for its correlation id, creating one if needed. A
	 * probe this node started completes its own measurement. Probes from other sources are only
	 * logged.
	 */
	public void handleProbe(MeasuringProbe probe, TOMMessage response) {
		logger.debug("Received probe {} from {} in message {}.", response.getProbe(), response.getSender(), response);

		if (this.groupManager.getCurrentView().isAnyMember(response.getProbe().getSource())) {
			logger.debug("Sending response directly to {}.", probe.getSource());
			// The probe response is sent before the iteration check, so even outdated probes are
			// answered.
			this.communication.send(useSignatures, probe.getSource(),
					new TOMMessage(self.getIdentifier(), this.sessionCounter.get(), -1, -1, new byte[0],
							this.groupManager.getIndex(), TOMMessageType.PROBE_RESPONE, probe));

			this.clientMeasurementsLock.lock();
			try {
				// Probes of iterations below the highest confirmed one are dropped, since their
				// measurements have already been closed by cleanUp.
				if (probe.getOptimizationIteration() < highestOptimizationIteration.get()) {
					logger.warn(
							"Received probe {} for outdated optimization iteration. Currently highest optimization iteration: {}",
							probe, highestOptimizationIteration.get());
					return;
				}

				if (!this.clientMeasurements.containsKey(probe.getCorrelationIdentifier())) {
					logger.debug("Did not measure group in this cycle. Initiating measurement for {}.{}.",
							probe.getOptimizationIteration(), probe.getCorrelationIdentifier());
					// A new measurement is sized from the current view's fault tolerance (equality
					// quorum and number of correct nodes), the total node count and the configured
					// wait time factor.
					this.clientMeasurements.put(probe.getCorrelationIdentifier(),
							new ClientLatencyMeasurements(self, probe.getOptimizationIteration(),
									probe.getCorrelationIdentifier(),
									this.groupManager.getCurrentView().getFaultTolerance().getEqualityQuorum(),
									this.groupManager.getCurrentView().getFaultTolerance().getNumberOfCorrectNodes(),
									this.groupManager.getCurrentView().getAllNodeCount(),
									this.groupManager.getConfiguration().getLocationOptimizationConfiguration()
											.getWaitTimeFactor(),
									this));

					// Records the correlation id under its iteration so cleanUp can later close it
					// when a higher iteration is confirmed.
					if (!this.iterationCorrelationMapping.containsKey(probe.getOptimizationIteration())) {
						this.iterationCorrelationMapping.put(probe.getOptimizationIteration(), new ArrayList<>());
					}
					this.iterationCorrelationMapping.get(probe.getOptimizationIteration())
							.add(probe.getCorrelationIdentifier());

					// processTriggerProbe returning true confirms the measurement, which then
					// becomes the current one.
					if (this.clientMeasurements.get(probe.getCorrelationIdentifier()).processTriggerProbe(probe))
						initiateConfirmedMeasuring(probe);
				} else {
					if (this.clientMeasurements.get(probe.getCorrelationIdentifier()).processTriggerProbe(probe))
						initiateConfirmedMeasuring(probe);
				}
			} finally {
				this.clientMeasurementsLock.unlock();
			}
		} else if (response.getProbe().getSource().equals(self)) {
			// A reply carrying this node's own probe completes the measurement; it is ignored if
			// that measurement was already removed.
			logger.debug("Received probe response {}. Try to finish measuring.", response.getProbe());
			ClientLatencyMeasurements measurements;
			this.clientMeasurementsLock.lock();
			try {
				measurements = this.clientMeasurements.get(probe.getCorrelationIdentifier());
			} finally {
				this.clientMeasurementsLock.unlock();
			}
			if (measurements != null)
				measurements.processMeasuringProbe(probe);
		} else {
			logger.warn("Received probe {} from {} that is neither myself nor a node from the view.",
					response.getProbe(), response.getSender());
		}
	}

	/**
	 * Called while clientMeasurementsLock is held; the measurement becomes the current one, so
	 * later requests from invoke and invokeAsynchronously pass through it.
	 */
	protected void initiateConfirmedMeasuring(MeasuringProbe probe) {
		this.currentClientMeasurements = this.clientMeasurements.get(probe.getCorrelationIdentifier());
		cleanUp(probe);
	}

	/**
	 * Runs only under clientMeasurementsLock, which guards both measurement maps.
	 */
	protected void cleanUp(MeasuringProbe probe) {
		// Only a strictly higher iteration triggers cleanup, and the measurements of all lower
		// iterations are closed. For example, with highest iteration 3 and a confirmed probe
		// for 5, the measurements listed under 3 and 4 are removed and the highest becomes 5.
		// On the first confirmation the previous value is -1.
		if (probe.getOptimizationIteration() > this.highestOptimizationIteration.get()) {
			// the new probe initiated a new iteration; therefore the time window between
			// previous and current optimization is gone and the data from the previous
			// iteration is no longer needed
			int previousOptimizationIteration = this.highestOptimizationIteration.get();
			logger.info(
					"Synchronized probe {} confirms new iteration interval." + "Cleaning previous iteration: {}",
					probe, previousOptimizationIteration);

			// update the highest currently seen optimization iteration
			this.highestOptimizationIteration.set(probe.getOptimizationIteration());

			// delete all remaining measuring data of the previous optimization iteration
			for (Integer pastIteration : new ArrayList<>(this.iterationCorrelationMapping.keySet())) {
				// Keys are iterated from a copy because entries are removed inside the loop; the
				// new iteration keeps its entries, including the correlation id just registered.
				if (pastIteration >= probe.getOptimizationIteration()) {
					continue;
				}
				// all measurements that have not triggered probes in the last iteration are now
				// removed
				for (Integer correlationIdentifier : iterationCorrelationMapping.get(pastIteration)) {
					// Removing from clientMeasurements also stops onSendMeasuringMessage and probe
					// responses from reaching the closed measurement.
					ClientLatencyMeasurements pastMeasurement = this.clientMeasurements.remove(correlationIdentifier);
					// there is the possibility that measurement has already been deleted; ignore
					// that
					if (pastMeasurement != null) {
						pastMeasurement.close();
					}
				}
				// remove all assigned correlation identifiers
				iterationCorrelationMapping.remove(pastIteration);
			}
		}
	}

	/**
	 * Serializes the measured latencies in a ClientServerMeasurementsMessage and sends them as an
	 * asynchronous OPTIMIZATION request; if this is the current measurement, later requests are no
	 * longer passed through it.
	 */
	@Override
	public void sendLatencies(OneToManyNodesLatencyMeasurement latencies, int optimizationIteration,
			int correlationIdentifier, ServiceRequestCompletionListener completionListener) {

		OptimizationMessage message = new ClientServerMeasurementsMessage(self, optimizationIteration, latencies);
		byte[] content = new byte[0];
		// Standard Java object serialization; if it fails, the error is logged and the empty array
		// is sent instead.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bos)) {
			out.writeObject(message);
			out.flush();
			bos.flush();
			content = bos.toByteArray();
		} catch (IOException cause) {
			logger.error("Could not serialize optimization message!", cause);
		}

		this.invokeAsynchronously(content, completionListener, TOMMessageType.OPTIMIZATION);

		// Only the measurement with the same correlation id is cleared, so a newer current
		// measurement stays in place.
		if (this.currentClientMeasurements != null
				&& this.currentClientMeasurements.getCorrelationIdentifier() == correlationIdentifier) {
			this.currentClientMeasurements = null;
		}
	}

	/**
	 * rand.nextInt(count) gives an index from 0 to count-1, so with 4 active nodes one of indexes
	 * 0 to 3 is chosen; with zero active nodes nextInt throws IllegalArgumentException.
	 */
	protected NodeIdentifier getRandomlyReplyReplica() {
		// pick a random active node that is supposed to send the full reply
		return groupManager.getCurrentView().getActiveNodes()
				.get(rand.nextInt(groupManager.getCurrentView().getActiveNodeCount()));
	}
}
