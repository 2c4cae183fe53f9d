/*
 * Extends Configuration with access to hosts paired with their locations.
 */
package jallavex.configuration;

import jallavex.configuration.hosts.LocatedHostsConfiguration;

public interface FlexibleConfiguration extends Configuration {
	LocatedHostsConfiguration getLocatedHostsConfiguration();
}
