package jallavex.configuration.system;

/**
 * Network, queue, batching and timeout settings. The default implementation supplies a value for
 * every key missing from the input.
 */
public interface CommunicationConfiguration {

    /**
     * @return True if communication channels should block
     */
    public boolean useBlockingChannels();

    /**
     * @return Limit for triggering auto-connect of clients. Use <code>-1</code> to disable auto-connecting.
     */
    public int getAutoConnectLimit();

    /**
     * @return Timeout for client requests in milliseconds
     */
    public int getRequestTimeout();

    /**
     * @return Size of the receiving queue
     */
    public int getInQueueSize();

    /**
     * @return Size of the sending queue
     */
    public int getOutQueueSize();

    /**
     * @return Usage of the sender thread
     */
    public boolean isUseSenderThread();

    /**
     * @return Number of NIO threads for the communication system
     */
    public int getNumberOfNIOThreads();

    /**
     * @return True if client requests should be dropped
     */
    public boolean isDropClientRequests();

    /**
     * @return Maximum number of client requests
     */
    public int getMaxClientRequests();

    /**
     * @return Number of replying threads in a replica
     */
    public int getNumRepliers();

    /**
     * @return Number of netty workers
     */
    public int getNumNettyWorkers();

    /**
     * The default implementation reads system.samebatchsize and uses false when the key is absent.
     */
    public boolean getSameBatchSize();

    /**
     * The default implementation reads system.totalordermulticast.fairbatch and uses false when
     * the key is absent.
     */
    public boolean getFairBatch();

    /**
     * @return Timeout in milliseconds to create a batch. Use <code>-1</code> to disable timeout.
     */
    public int getBatchTimeout();

    /**
     * @return Maximum amount of messages in a batch
     */
    public int getMaxBatchSize();

    /**
     * @return Timeout for the client when invoking ordered requests in milliseconds
     */
    public int getInvokeTimeout();

    /**
     * @return Timeout for the client when invoking unordered requests in milliseconds
     */
    public int getInvokeUnorderedTimeout();

    /**
     * @return True if the local service address of this client should be rewritten
     */
    public boolean rewriteLocalServiceAddress();

    /**
     * @return True if the local address of this client should be set
     */
    public boolean setLocalSocketAddress();

    /**
     * Configuration for a protocol layer delay in milliseconds
     *
     * @return Service message delay
     */
    public int getServiceMessageDelay();

    /**
     * Configuration for a protocol layer delay in milliseconds
     *
     * @return System message delay
     */
    public int getSystemMessageDelay();

}
