package provisioning.common.netty;

/**
 * Configurations used for network connections.
 */
public class DefaultConfigurations {
	
	/**
	 * The number of threads used for the boss event loop group in netty servers (accepts connections).
	 */
	public static final int BOSS_THREADS = 1;
	
	/**
	 * The number of threads used for the worker event loop group in netty servers (handles work).
	 */
	public static final int WORKER_THREADS = Runtime.getRuntime().availableProcessors() * 2;
	
	/**
	 * The size for the send buffer for TCP sockets for outgoing connections.
	 */
	public static final int TCP_SEND_BUFFER_SIZE = 8388608;
	
	/**
	 * The backlog size for server channels. Determines how many connection attempts are queued at most.
	 */
	public static final int CONNECTION_BACKLOG = 512;
	
	/**
	 * The timeout value for the connection establishment.
	 */
	public static final int CONNECTION_TIMEOUT_MS = 30000;

}
