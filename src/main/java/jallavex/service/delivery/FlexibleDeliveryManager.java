package jallavex.service.delivery;

import jallavex.consensus.Decision;
import jallavex.consensus.DecisionHandler;
import jallavex.statemanagement.ApplicationState;
import jallavex.tom.core.DeliveryThread;
import jallavex.tom.core.TomLayer;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.CertifiedDecision;
import jallavex.tom.server.Recoverable;

import java.io.Closeable;

/**
 * This interface is to facilitates the development of a extendable service
 * It separates the ordering logic from the execution logic.
 * 
 */
public interface FlexibleDeliveryManager extends DeliveryThread, DecisionHandler, Runnable, Closeable {
    
	/*
	 * These methods should not be used anymore!
	 */
	
	@Override
	@Deprecated
	public void connectTotalOrderMulticast(TomLayer totalOrderMulticast);
	
	/**
	 * Default implementation throws UnsupportedOperationException.
	 */
	@Override
	@Deprecated
	public Recoverable getRecoverer();

	/*
	 * These methods are not necessary any more.
	 */
	@Override
	@Deprecated
	void delivery(Decision decision);
	
    /**
     * Default implementation wakes the delivery thread and takes its lock. It must be balanced by
     * deliverUnlock() on the same thread.
     */
    @Override
    @Deprecated
	void deliverLock();

	
    @Override
    @Deprecated
	void deliverUnlock();

	
    @Override
    @Deprecated
	void canDeliver();

	
    @Override
    @Deprecated
	void update(ApplicationState state);

    @Override
    @Deprecated
    void updateLastExecutedConsensus(int cid);
    

    /**
     * Still part of the contract. The default implementation throws UnsupportedOperationException.
     */
    @Override
    void deliverMessages(int[] consId, int[] regencies, int[] leaders, CertifiedDecision[] cDecs,
			TOMMessage[][] requests);
    
    /**
     * Delivers one read-only request directly, outside the consensus ordering.
     */
    @Override
    void deliverUnordered(TOMMessage request, int regency);

    /**
     * Drops all queued decisions without delivering them.
     */
    @Override
    void clearDecisions();
    
    /**
     * Drops queued decisions with consensus id up to and including consensusInstance; later ones
     * stay queued.
     */
    void clearDecisions(int consensusInstance);
    
    /**
     * Makes the delivery manager start the delivery logic
     */
    @Override
    void start();
    
    /**
     * Pauses the delivery logic until {@linkplain #resume()} is called.
     */
    void pause();
    
    /**
     * Resume the delivery logic.
     */
    void resume();
    
    /**
     * Whether the delivery logic is currently enabled, i.e., whether it
     * delivers messages to the service or not.
     * 
     * @return whether the delivery is enabled
     */
    boolean isEnabled();
    
    /**
     * Default implementation just calls close().
     */
    @Override
    void shutdown();
    
}
