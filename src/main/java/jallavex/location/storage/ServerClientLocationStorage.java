package jallavex.location.storage;

import jallavex.location.latencies.ManyToManyLatencies;

/**
 * A {@link LocationStorage} that can provide information about server-to-server and client-to-server node latencies.
 */
public interface ServerClientLocationStorage extends LocationStorage {

	/**
	 * Gets the latencies between all servers for this service.
	 * 
	 * @return the latencies between all servers for this service.
	 */
	ManyToManyLatencies getServerToServerLatencies();

	/**
	 * Gets the latencies between clients and servers for this service.
	 * 
	 * @return the latencies between clients and servers for this service.
	 */
	ManyToManyLatencies getClientToServerLatencies();

}
