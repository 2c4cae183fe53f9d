/*
 * Contract for the known clients: the full list, lookup by numeric id, and the default file name.
 */
package jallavex.configuration.hosts;

import jallavex.identity.RemoteClientIdentifier;

import java.io.Serializable;
import java.util.List;

public interface ClientsConfiguration extends Serializable {

	public static final String DEFAULT_CONFIGURATION_FILE = "clients.config";
	
	List<RemoteClientIdentifier> getClients();
	RemoteClientIdentifier getClient(int id);
}
