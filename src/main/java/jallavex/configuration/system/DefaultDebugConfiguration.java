/*
 * Reads two debug settings about delayed client requests from a key-value map, removing each key
 * it uses so that only unread keys stay in the caller's map. A missing key gets a default. A
 * threshold that is not a valid long makes the constructor throw UncheckedJallaVexException.
 */
package jallavex.configuration.system;

import jallavex.UncheckedJallaVexException;

import java.util.HashMap;
import java.util.Map;

public class DefaultDebugConfiguration implements DebugConfiguration {
	
	protected final boolean logDelayedClientRequests;

	protected final long delayedClientRequests;
	
	public DefaultDebugConfiguration () {
		
		this (new HashMap<> (0));
		
	}
	
	public DefaultDebugConfiguration (Map<String, String> configurations) {

		try {
			String config;

			//logRequests
			config = configurations.remove ("debug.clients.delayedRequestsLog");

			if (config == null)
				this.logDelayedClientRequests = false;
			else
				this.logDelayedClientRequests = Boolean.parseBoolean (config);

			//delayedRequests
			config = configurations.remove ("debug.clients.delayedRequestsThreshold");
			// A missing key leaves the threshold at -1. "500" gives 500, and "5s" makes parseLong
			// throw.
			if (config == null)
				this.delayedClientRequests = -1;
			else
				this.delayedClientRequests = Long.parseLong (config);

		}catch (Exception cause) {
			throw new UncheckedJallaVexException ("Could not parse security configuration!", cause);
		}

		//Unknown parameters are ignored.
		
	}

	@Override
	public boolean logDelayedClientRequests () {
		return this.logDelayedClientRequests;
	}

	@Override
	public long getDelayedClientRequestThreshold () {
		return this.delayedClientRequests;
	}

}
