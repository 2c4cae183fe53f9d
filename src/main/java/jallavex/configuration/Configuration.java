/*
 * Joins the grouped system settings and the legacy TOM and host interfaces in one serializable
 * type, and adds access to the hosts list, the system settings and the key loader.
 */
package jallavex.configuration;

import jallavex.configuration.hosts.HostsConfiguration;
import jallavex.configuration.keys.KeyLoader;
import jallavex.reconfiguration.util.LegacyHostsConfiguration;
import jallavex.reconfiguration.util.TOMConfiguration;

import java.io.Serializable;

public interface Configuration extends Serializable, SystemConfiguration,
		TOMConfiguration, LegacyHostsConfiguration {

	HostsConfiguration getHostsConfiguration();

	SystemConfiguration getSystemConfiguration();

	KeyLoader getKeyLoader();

}
