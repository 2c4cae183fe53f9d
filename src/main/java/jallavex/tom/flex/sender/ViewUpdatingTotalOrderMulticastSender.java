/*
 * Adds to the total-order sender a way to fetch the current group view from the replicas when a
 * request was made with an outdated view. getLatestView multicasts a view request and blocks until
 * handleViewResponse has gathered an equality quorum of matching views, or until half the
 * unordered timeout passes. The two methods share outdatedInflightRequest, viewSynchronization and
 * the ongoingViewUpdate semaphore under viewResponseLock. viewLock lets only one view update run
 * at a time per sender.
 */
package jallavex.tom.flex.sender;

import jallavex.common.EqualValueSynchronization;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.ClientAddress;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ViewUpdatingTotalOrderMulticastSender extends AbstractTotalOrderMulticastSender {

	/**
	 * Serializes whole view updates; getLatestView holds it from its first check until its cleanup
	 * is done.
	 */
	protected final Lock viewLock;
	/**
	 * Guards the state shared with handleViewResponse: outdatedInflightRequest,
	 * viewSynchronization and the semaphore's permits.
	 */
	protected final Lock viewResponseLock;
	/**
	 * Non-null only while a view update waits for its quorum; handleViewResponse ignores responses
	 * while it is null.
	 */
	protected InflightRequest outdatedInflightRequest;
	protected EqualValueSynchronization<ReconfigurableStandbyGroupView> viewSynchronization;
	/**
	 * Starts with zero permits. handleViewResponse releases one when a quorum is reached, and
	 * getLatestView drains any permit left over.
	 */
	protected final Semaphore ongoingViewUpdate;

	public ViewUpdatingTotalOrderMulticastSender(int processIdentifier,
			ClientAddress clientAddress) {
		super(processIdentifier, clientAddress);
		this.viewLock = new ReentrantLock();
		this.viewResponseLock = new ReentrantLock();
		this.ongoingViewUpdate = new Semaphore(0);
	}

	public ViewUpdatingTotalOrderMulticastSender(int processIdentifier,
			String configurationDirectory, ClientAddress clientAddress) {
		super(processIdentifier, configurationDirectory, clientAddress);
		this.viewLock = new ReentrantLock();
		this.viewResponseLock = new ReentrantLock();
		this.ongoingViewUpdate = new Semaphore(0);
	}

	public ViewUpdatingTotalOrderMulticastSender(int processIdentifier,
			String configurationDirectory) {
		super(processIdentifier, configurationDirectory);
		this.viewLock = new ReentrantLock();
		this.viewResponseLock = new ReentrantLock();
		this.ongoingViewUpdate = new Semaphore(0);
	}

	public ViewUpdatingTotalOrderMulticastSender(int processIdentifier) {
		super(processIdentifier);
		this.viewLock = new ReentrantLock();
		this.viewResponseLock = new ReentrantLock();
		this.ongoingViewUpdate = new Semaphore(0);
	}

	protected ReconfigurableStandbyGroupView getLatestView(InflightRequest outdatedRequest) {
		viewLock.lock();
		try {
			if (outdatedInflightRequest != null) {
				logger.warn("There is already a view update ongoing for reuqest {}.",
						outdatedRequest.toString());
				return null;
			}
			// If the view index the request was made with no longer equals the current one, the
			// view has already changed since, and null is returned without asking the replicas.
			if (outdatedRequest.getViewIndex().compareTo(groupManager.getIndex()) != 0) {
				logger.warn("View was already update to {}. Ignoring view update request for message {}.",
						groupManager.getIndex(), outdatedRequest.toString());
				return null;
			}
			// The view request has an empty payload and -1 in the three numeric fields after the
			// sender id, and it is tagged with the current view index.
			TOMMessage message = new TOMMessage(
					self.getIdentifier(),
					-1,
					-1,
					-1,
					new byte[0],
					groupManager.getIndex(),
					TOMMessageType.VIEW_REQUEST
			);
			// The quorum collector and the outdated request are set under viewResponseLock before
			// the multicast, so any response handled afterwards sees both.
			viewResponseLock.lock();
			try {
				viewSynchronization = new EqualValueSynchronization<>(
						groupManager.getFaultTolerance().getEqualityQuorum()
				);
				this.outdatedInflightRequest = outdatedRequest;
			} finally {
				viewResponseLock.unlock();
			}
			logger.debug("Trying to broadcast view request: {}", message);
			multicast(message);
			logger.debug("{} sent request {}. Waiting for {} matching replies.",
					self, message, viewSynchronization.getRequiredQuorumSize());
			boolean receivedResponseInTime = false;
			try {
				// The wait is at most half of defaultInvokeUnorderedTimeoutMs, by integer
				// division: 4000 ms gives a 2000 ms wait, and 4001 ms also gives 2000 ms.
				receivedResponseInTime = ongoingViewUpdate.tryAcquire(
						defaultInvokeUnorderedTimeoutMs / 2,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignore) {
				// This restores the interrupt flag; receivedResponseInTime stays false, so the
				// method returns null.
				Thread.currentThread().interrupt();
				logger.error(String.format("%s was interrupted while waiting for the view update semaphore!",
						self.toString()), ignore);
			}
			if(!receivedResponseInTime) {
				return null;
			}
			// The result is read while viewLock is still held and before the finally block clears
			// viewSynchronization.
			return viewSynchronization.getResult();
		} finally {
			// Cleanup runs on every path, including the early returns. It resets both fields and
			// drains permits, so a release that came after a timeout cannot satisfy the next
			// update at once.
			viewResponseLock.lock();
			try {
				this.outdatedInflightRequest = null;
				this.viewSynchronization = null;
				ongoingViewUpdate.drainPermits();
			} finally {
				viewResponseLock.unlock();
			}
			// viewLock is released only after the shared state is reset, so the next update starts
			// from empty state.
			viewLock.unlock();
		}
	}

	/**
	 * Counts each response's view under the sending node and wakes getLatestView once the equality
	 * quorum agrees.
	 */
	protected void handleViewResponse(TOMMessage response) {
		viewResponseLock.lock();
		try {
			logger.debug("Handle view response {} from {}: {}",
					response.getSequence(), response.getSender(), response);
			if (outdatedInflightRequest == null) {
				logger.debug("There is no view update ongoing. Ignoring response {}", response);
				return;
			}
			// addValue returns true when the quorum is reached. Clearing outdatedInflightRequest
			// right away makes later responses for this update ignored, so at most one permit is
			// released per update.
			if (viewSynchronization.addValue(NodeIdentifier.node(response.getId()), response.getView())) {
				logger.debug("There is an equality quorum for view {}.", viewSynchronization.getResult().getIndex());
				outdatedInflightRequest = null;
				ongoingViewUpdate.release();
			}
		} finally {
			viewResponseLock.unlock();
		}
	}

}
