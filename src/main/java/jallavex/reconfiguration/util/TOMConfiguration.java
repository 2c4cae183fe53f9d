/*
 * Declares only getters, grouped in blocks: request queues and batching, views and membership,
 * keys and transport security, checkpoints and logging, then a final block of timing and marks.
 * Implementations supply every value; nothing here sets one.
 */
package jallavex.reconfiguration.util;

/**
 * Legacy view of the whole replica configuration: the base settings plus the communication,
 * group, security, state and consensus values.
 */
public interface TOMConfiguration extends Configuration {

    /**
     * Queue, thread and batch settings used when receiving and ordering client requests.
     */
    int getRequestTimeout();
    int getInQueueSize();
    int getOutQueueSize();
    boolean isUseSenderThread();
    int getNumberOfNIOThreads();
    boolean isDropClientRequests();
    int getMaxClientRequests();
    int getNumRepliers();
    int getNumNettyWorkers();
    boolean getSameBatchSize();
    boolean getFairBatch();
    int getBatchTimeout();
    int getMaxBatchSize();

    /**
     * Settings that fix the initial active and passive membership and where the view is stored.
     */
    String getViewStoreClass();
    int[] getInitialView();
    boolean isResumePreviousView();
    int getN();
    int getF();
    boolean isBFT();
    String getBindAddress();
    int getPassiveNodeCount();
    int[] getInitialPassiveView();

    /**
     * Trusted-party, nonce, signature and TLS settings.
     */
    boolean isTheTTP();
    int getTTPId();
    int getNumberOfNonces();
    int getUseSignatures();
    String getSSLTLSProtocolVersion();
    String getSSLTLSKeyStore();
    String[] getEnabledCiphers();

    /**
     * Checkpoint and log settings for state transfer.
     */
    boolean isStateTransferEnabled();
    int getCheckpointPeriod();
    boolean isToWriteCkpsToDisk();
    boolean isToWriteSyncCkp();
    boolean isToLog();
    boolean isToWriteSyncLog();
    boolean logToDisk();
    boolean isToLogParallel();
    int getGlobalCheckpointPeriod();

    /**
     * Remaining settings: shutdown hook, reply verification time and the three high marks.
     */
    boolean isShutdownHookEnabled();
    int getReplyVerificationTime();
    int getPaxosHighMark();
    int getRevivalHighMark();
    int getTimeoutHighMark();
}
