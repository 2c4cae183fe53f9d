/*
 * Builds a Configuration that keeps, besides the system settings, keys and plain hosts held by the
 * base class, a view of the replicas tagged with their locations. The factory reads the directory
 * in several steps. It reads the system settings first, then creates a key loader from them. Next
 * it reads the hosts through that loader, then the locations. Finally it merges hosts and
 * locations.
 */
package jallavex.configuration;

import jallavex.configuration.hosts.DefaultHostsConfiguration;
import jallavex.configuration.hosts.DefaultLocatedHostsConfiguration;
import jallavex.configuration.hosts.DefaultLocationsConfiguration;
import jallavex.configuration.hosts.HostsConfiguration;
import jallavex.configuration.hosts.LocatedHostsConfiguration;
import jallavex.configuration.hosts.LocationsConfiguration;
import jallavex.configuration.keys.KeyLoader;
import jallavex.configuration.system.DefaultSystemConfiguration;
import jallavex.identity.NodeIdentifier;

import java.nio.file.Path;

public class DefaultFlexibleConfiguration extends AbstractConfiguration implements FlexibleConfiguration {

	private static final long serialVersionUID = 3715155640342568163L;
	
	protected final LocatedHostsConfiguration locatedHostsConfiguration;
	
	public DefaultFlexibleConfiguration(SystemConfiguration system, LocatedHostsConfiguration hosts, KeyLoader keyLoader) {
		// The base class receives the hosts unwrapped from the located view, while the full
		// located view is kept in its own field.
		super(system, hosts.getHostsConfiguration(), keyLoader);
		this.locatedHostsConfiguration = hosts;
	}

	@Override
	public LocatedHostsConfiguration getLocatedHostsConfiguration() {
		return locatedHostsConfiguration;
	}
	
	public static DefaultFlexibleConfiguration fromConfigurationDirectory(NodeIdentifier self, Path configurationDirectory) {
		SystemConfiguration system = new DefaultSystemConfiguration(self, configurationDirectory);
		KeyLoader keyLoader = KeyLoader.create(system);
		HostsConfiguration hosts = new DefaultHostsConfiguration(self, configurationDirectory, keyLoader);
		// Locations need neither the key loader nor the hosts; only the merge below depends on
		// both.
		LocationsConfiguration locations = new DefaultLocationsConfiguration(self, configurationDirectory);
		LocatedHostsConfiguration locatedHosts = new DefaultLocatedHostsConfiguration(hosts, locations);
		return new DefaultFlexibleConfiguration(system, locatedHosts, keyLoader);
	}
}
