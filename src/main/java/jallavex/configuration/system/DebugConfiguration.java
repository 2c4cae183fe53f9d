package jallavex.configuration.system;

public interface DebugConfiguration {

    /**
     * @return True if delayed client requests should be dumped to the log
     */
    public boolean logDelayedClientRequests();

    /**
     * @return Milliseconds after which client request should be dumped to the log if they have not been ordered yet
     */
    public long getDelayedClientRequestThreshold();

    /**
     * One second, in the same milliseconds unit as getDelayedClientRequestThreshold.
     */
    static final long DEFAULT_DELAYED_CLIENT_REQUEST_THRESHOLD = 1000L;

}
