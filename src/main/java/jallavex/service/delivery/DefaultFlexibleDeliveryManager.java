/*
 * Runs a delivery thread that moves consensus decisions from a blocking queue to the service in
 * consensus-id order. Callers push decisions through handleDecision or delivery, which enqueue
 * them under decidedLock and signal notEmptyQueue. run takes them off the queue, and
 * ensureIncrementalOrder sorts them against the nextDeliverableDecision counter, parking gaps in
 * outOfContextDecisions. deliverDecisions then passes each decision to the ServiceMessageHandler,
 * while proposals and read-only requests skip the queue and reach the service at once on the
 * caller's thread. start must be called to launch the thread, and nothing is delivered until
 * resume enables it; pause and close clear the flags that keep it delivering and wake it.
 */
package jallavex.service.delivery;

import jallavex.UncheckedJallaVexException;
import jallavex.consensus.Decision;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.Proposal;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.OptimizationMessageHandler;
import jallavex.service.ServiceMessageHandler;
import jallavex.statemanagement.ApplicationState;
import jallavex.tom.MessageContext;
import jallavex.tom.core.TomLayer;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.CertifiedDecision;
import jallavex.tom.server.Recoverable;
import jallavex.tom.util.BatchReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFlexibleDeliveryManager implements FlexibleDeliveryManager {
	
	protected final NodeIdentifier self;
	
	protected final Logger logger;
	
	protected final ReplicaGroupManager groupManager;

	protected final ServiceMessageHandler serviceMessagehandler;
	
	protected final OptimizationMessageHandler optimizationMessageHandler;
	
    /**
     * Decisions handed in but not yet taken by the delivery thread, in arrival order; every change
     * to it is made while holding decidedLock.
     */
    protected final LinkedBlockingQueue<FlexibleDecision> decided;
    
	/**
	 * Guards the decided queue and pairs with notEmptyQueue, on which the delivery thread waits
	 * for new decisions.
	 */
	protected final Lock decidedLock = new ReentrantLock();

	protected final Condition notEmptyQueue = decidedLock.newCondition();
    
    
    /**
     * Held by the delivery thread for a whole round, from the paused check to the end of delivery,
     * so whoever holds it knows no round is running.
     */
    protected final ReentrantLock deliverLock = new ReentrantLock();

	/**
	 * Signalled when delivery is enabled or the manager closes; the delivery thread waits on it
	 * while isEnabled is false.
	 */
	protected final Condition canDeliver = deliverLock.newCondition();
	
	/**
	 * Consensus id expected next in the delivered order; 0 means nothing has been ordered yet, so
	 * the first decision seen sets its starting point.
	 */
	protected final AtomicInteger nextDeliverableDecision;
	
	/**
	 * Decisions that arrived ahead of nextDeliverableDecision, keyed by consensus id, until the
	 * gap before them is filled; in this class a plain HashMap touched only from
	 * ensureIncrementalOrder on the delivery thread under deliverLock.
	 */
	protected final Map<Integer, FlexibleDecision> outOfContextDecisions;
    
    /**
     * Cleared by close; run checks it before and after each wait and leaves its loop once it is
     * false.
     */
    protected AtomicBoolean isRunning;
	
	/**
	 * True while delivery is enabled; it starts false, so run blocks until resume sets it.
	 */
	protected AtomicBoolean isEnabled;
	
    
    public DefaultFlexibleDeliveryManager(ReplicaGroupManager groupManager, ServiceMessageHandler serviceMessagehandler,
			OptimizationMessageHandler optimizationMessageHandler) {
		this.self = groupManager.getNodeIdentifier();
		this.groupManager = groupManager;
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.decided = new LinkedBlockingQueue<>();
		this.serviceMessagehandler = serviceMessagehandler;
		this.optimizationMessageHandler = optimizationMessageHandler;
		// Both flags start false and the counter at 0; no thread is created here, only in start.
		this.nextDeliverableDecision = new AtomicInteger(0);
		this.outOfContextDecisions = new HashMap<>();
		this.isEnabled = new AtomicBoolean(false);
		this.isRunning = new AtomicBoolean(false);
	    logger.info("Closing {} on {}.", getClass().getSimpleName(), self);
	}

	/**
     * DeliveryThread main code
     */
	@Override
    public void start() {
		logger.info("Starting {} on {}.", getClass().getSimpleName(), self);
		// A fresh flag set to true replaces the one from construction before the thread starts;
		// each call to start creates another thread running this same instance.
		this.isRunning = new AtomicBoolean(true);
		new Thread(this, "DeliveryManager#" + self.getIdentifier()).start();
    }
    
    
    /**
     * Stops the delivery loop, wakes up waiting threads and clears the decided queue.
     */
    @Override
    public void close() {
	    logger.info("Closing {} on {}.", getClass().getSimpleName(), self);
    	isRunning.set(false);
    	// The delivery thread may be blocked on notEmptyQueue while holding deliverLock; waking it
    	// lets it see isRunning false after the queue wait and release deliverLock.
    	decidedLock.lock();
	    try {
			notEmptyQueue.signalAll();	
		} finally {
			decidedLock.unlock();
		}
		// Decisions still in the queue when this runs are discarded rather than delivered.
		clearDecisions();
    	// Also wakes a thread parked in the paused wait on canDeliver.
    	deliverLock.lock();
		try {
			canDeliver.signalAll();
		} finally {
			deliverLock.unlock();
		}
		
    }
    
    @Override
	public void pause() {
	    logger.info("Pausing {} on {}.", getClass().getSimpleName(), self);
		// Clearing the flag alone would leave a thread waiting on an empty queue blocked; the
		// signal wakes it so that, after finishing this round, it stops at the paused wait.
		isEnabled.set(false);
	   	this.decidedLock.lock();
	   	try {
	   		this.notEmptyQueue.signalAll();
	   	} finally {
	   		this.decidedLock.unlock();
	   	}
	}
    
	@Override
	public void resume() {
	    logger.info("Resuming {} on {}.", getClass().getSimpleName(), self);
		// If delivery is already enabled, only nudge a thread that may be waiting while decisions
		// sit in the queue; otherwise enable it and wake the paused wait.
		if (isEnabled.get()) {
		    logger.info("{} is still active.", getClass().getSimpleName(), self);
			handleDecisionQueue();
		} else {
			enable();
		}
	}
	
	protected void handleDecisionQueue() {
		// The size check is made without the lock; a decision added right after it is signalled by
		// delivery itself.
		if (decided.size() > 0) {
			this.decidedLock.lock();
			try {
				this.notEmptyQueue.signalAll();
			} finally {
				this.decidedLock.unlock();
			}
		}
	}
	
	protected void enable() {
		deliverLock.lock();
		try {
			// The flag is set while holding deliverLock, which run holds while testing it, so the
			// change cannot fall between that test and the await and be missed.
			isEnabled.set(true);
			canDeliver.signalAll();
		} finally {
			deliverLock.unlock();
		}
	}

    @Override
    @Deprecated
	public void delivery(Decision decision) {
    	throw new UnsupportedOperationException("Not implemented!");
    }
    
	
    /**
     * A null decision fails the instanceof check and raises UncheckedJallaVexException.
     */
    public void delivery(FlexibleDecision decision) {
    	this.decidedLock.lock();
        try {
			if (decision instanceof FlexibleDecision) {
	            // put on this unbounded queue does not wait for space; the signal wakes a delivery
	            // thread waiting on notEmptyQueue.
	            this.decided.put(decision);
	            this.notEmptyQueue.signalAll();	            
            	logger.debug("Delivery for Consensus#{}. There are {} decisions in the queue.", decision.getConsensusId(), decided.size());
			} else {
				throw new UncheckedJallaVexException("Can only handle FlexibleDecision!");
			}
		} catch (InterruptedException ignore) {
	    	logger.error("Was interrupted while waiting for decided queue to become available!", ignore);
		} finally {
	    	this.decidedLock.unlock();
		}
    }
    
    protected void removeDecisionFromClientManager(Decision decision) {
    	// Nothing to do here.
    }


	/**
     * Clear the Decided queue
     */
	@Override
    public void clearDecisions() {
		// The logged size is read before taking the lock, so it may differ from what is actually
		// cleared.
		logger.debug("Replica {} clears the decided list with {} entries", self, decided.size());
		decidedLock.lock();
		try {
			decided.clear();
		} finally {
			decidedLock.unlock();
		}
	}
	
	@Override
	public void clearDecisions(int consensusInstance) {
		ArrayList<FlexibleDecision> decisions =  new ArrayList<>();
		
		decidedLock.lock();
		try {
			logger.debug("Replica {} clears decisions up to consensus {} from the decided list with {} entries", self, consensusInstance, decided.size());
			// Here we do not use the size parameter
			decided.drainTo(decisions);
			// Re-adds only decisions after consensusInstance, keeping their queue order; e.g. a
			// queue holding 3, 4, 5, 6 cleared up to 4 keeps 5 and 6. outOfContextDecisions is
			// left untouched.
			for (FlexibleDecision decision : decisions) {
				if (decision.getConsensusId() > consensusInstance) {
					decided.add(decision);
				}
			}
		} finally {
			decidedLock.unlock();
		}
    }


	@Override
	public void run() {
	    // Makes the ready banner print only once, after the first wake-up from the paused wait.
	    boolean init = true;
		while (isRunning.get()) {
			deliverLock.lock();
			try {
				// A loop rather than a single wait, because canDeliver is also signalled by close
				// while the flag stays false; awaitUninterruptibly ignores interrupts here.
				while(!isEnabled.get()) {
					logger.info("Delivery on {} is currently paused.", self);
					canDeliver.awaitUninterruptibly();
	                if (init) {
	                	logger.info("\n\t\t######################################################################"
	                						+ "\n\t\t  {}#{}  is ready to process deliver and process client requests"
	                						+ "\n\t\t######################################################################", "Replica", self);
                		init = false;
	                }
				} 
				// The paused wait can end through close, which must not lead to a delivery round.
				if (!isRunning.get()) {
					break;
				}
				List<FlexibleDecision> decisions = new ArrayList<FlexibleDecision>();
				decidedLock.lock();
				try {
					// Waits a single time, not in a loop: a wake-up from pause, close or
					// deliverLock can leave the queue empty, in which case drainTo takes nothing
					// and the size check below skips delivery. An InterruptedException from this
					// await goes to the catch below.
					if (decided.isEmpty()) {
						notEmptyQueue.await();
					}
					logger.debug("Current size of the decided queue: {}", decided.size());
					// Takes one decision; e.g. with 5 and 6 carrying optimization messages and 7
					// not, the loop below takes 5, 6 and 7 in one round and leaves 8 queued.
					decided.drainTo(decisions, 1);
					// keep draining while the last decision carries an optimization message, unless a single batch size is configured
					while (!groupManager.getConfiguration().getCommunicationConfiguration().getSameBatchSize() && !decided.isEmpty()
						&& decisions.get(decisions.size()-1).getProposal().containsOptimizationMessage()) {
						decided.drainTo(decisions, 1);
					}
				} finally {
					decidedLock.unlock();
				}
				// A close during the queue wait must not deliver what was just drained.
				if (!isRunning.get()) {
					break;
				}
				logger.debug("Delivering {} decisions.", decisions.size());
				if (decisions.size() > 0) {
					// do we need to reorder the decisions?
					deliverDecisions(ensureIncrementalOrder(decisions));
				}
			} catch (Exception cause) {
				// Only a failure while draining or ordering reaches here; nextDeliverableDecision
				// may already have moved past this round's decisions.
				logger.error("Error while processing decision", cause);
			} finally {
				deliverLock.unlock();
			}
		}
		logger.info("DeliveryThread on replica {} stopped.", self);
	}
	
	protected List<FlexibleDecision> ensureIncrementalOrder(List<FlexibleDecision> decisions) {
		// Example: with the counter at 0, decision 3 is added and sets it to 4; a later 5 is
		// parked; when 4 arrives it is added, the counter becomes 5, and the loop below also takes
		// 5 and moves the counter to 6.
		List<FlexibleDecision> result = new ArrayList<>();
		
		for (FlexibleDecision decision : decisions) {
			if (nextDeliverableDecision.get() == 0) {
				result.add(decision);
				nextDeliverableDecision.set(decision.getConsensusId() + 1);
			} else if (nextDeliverableDecision.get() == decision.getConsensusId()) {
				result.add(decision);
				nextDeliverableDecision.incrementAndGet();
			} else {
				// Any id not matching the counter, earlier or later, is parked by id; a second
				// decision with the same id replaces the first.
				logger.warn("Decision {} is not the next deliverable decision {}!", decision.getConsensusId(), nextDeliverableDecision.get());
				outOfContextDecisions.put(decision.getConsensusId(), decision);
			}
		}
		// Releases the parked decisions that the ones added above have made contiguous.
		while (outOfContextDecisions.containsKey(nextDeliverableDecision.get())) {
			result.add(outOfContextDecisions.remove(nextDeliverableDecision.get()));
			nextDeliverableDecision.incrementAndGet();
		}
		
		return result;
	}

	protected void deliverDecisions(List<FlexibleDecision> decisions) {
		logger.debug("Delivering {} decisions.", decisions.size());
		for (FlexibleDecision decision : decisions) {
			// Each decision is caught separately, so one failing service call is logged and the
			// rest of the round still goes out; nextDeliverableDecision has already moved past it.
			try {
				serviceMessagehandler.receiveDecision(decision.getConsensusId(), decision.getRegency(), decision.getLeader(), decision);
			} catch (Exception cause) {
				logger.error("Error while delivering decision {}", decision.getConsensusId(), cause);
			}
		}
	}

	protected TOMMessage[] extractMessagesFromDecision(Decision decision) {
		// Uses the cached deserialized batch when present; otherwise it parses the raw value,
		// reading signatures only when the configured useSignatures equals 1.
		TOMMessage[] requests = decision.getDeserializedValue();

		if (requests == null) {
			// deserialize the requests from the raw batch
			requests = new BatchReader(decision.getValue(),
					groupManager.getConfiguration().getSecurityConfiguration().getUseSignatures() == 1)
					.deserialiseRequests(groupManager);
		}
		return requests;
	}

	@Override
	public void deliverUnordered(TOMMessage request, int regency) {
		// Read-only requests bypass the queue and ordering: the context is built from the
		// request's own fields with the current time and handed to the service on the caller's
		// thread.
		MessageContext msgCtx = new MessageContext(request.getSender(), request.getViewID(), 
				request.getReqType(), request.getSession(), request.getSequence(), request.getOperationId(), 
				request.getReplyServer(), request.serializedMessageSignature, System.currentTimeMillis(), 0, 0L, regency, -1, -1, null, null, false);						
		// Deliver unordered messages as they arrive
		msgCtx.readOnly = true;
		serviceMessagehandler.receiveReadonlyMessage(request, msgCtx);
	}
	
	@Override
	public boolean isEnabled() {
		return isEnabled.get();
	}

	@Override
	public void shutdown() {
		close();
	}
	
	@Override
	public void handleDecision(FlexibleDecision decision, boolean fromConsensus) {
		// Every decision takes the same queued path; fromConsensus is not used.
		delivery(decision);		
	}

	@Override
	public void handleProposal(int consensusInstance, Proposal proposal, boolean fromConsensus) {
		// Proposals are neither queued nor ordered; the service gets them at once on the caller's
		// thread.
		logger.debug("Delivering proposal {} as optimistic decision for consensus {} to the service.", proposal, consensusInstance);
		serviceMessagehandler.receivePropose(consensusInstance, proposal);
	}
	
	/* 
	 * These methods are only for compatibility reason!
	 * They should not be used anymore.
	 */
	
	@Override
	@Deprecated
	public void connectTotalOrderMulticast(TomLayer totalOrderMulticast) {
		throw new UnsupportedOperationException("Not implemented!");
	}
	
	@Override
	@Deprecated
	public Recoverable getRecoverer() {
		throw new UnsupportedOperationException("Not implemented!");
	}
	
	@Override
	@Deprecated
	public void canDeliver() {
		canDeliver.signalAll();
	}
	
	@Override
	@Deprecated
	public void deliverLock() {
   		// The delivery thread holds deliverLock while waiting on notEmptyQueue, so it is woken
   		// first to finish its round and release the lock; the caller then keeps deliverLock until
   		// deliverUnlock, which holds off further rounds.
   		this.decidedLock.lock();
	   	try {
	   		this.notEmptyQueue.signalAll();
	   	} finally {
	   		this.decidedLock.unlock();
	   	}
		this.deliverLock.lock();
	}
	
	@Override
	@Deprecated
	public void deliverUnlock() {
		// Must be called from the thread that called deliverLock, since ReentrantLock throws
		// IllegalMonitorStateException when another thread unlocks it.
		this.deliverLock.unlock();
	}

	@Override
	@Deprecated
	public void update(ApplicationState state) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	@Deprecated
	public void updateLastExecutedConsensus(int cid) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	@Deprecated
	public void join() throws InterruptedException {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	@Deprecated
	public void deliverMessages(int[] cons, int[] regencies, int[] leaders, CertifiedDecision[] lastHighestCID,
			TOMMessage[][] values) {
			throw new UnsupportedOperationException("Not implemented!");
	}

}
