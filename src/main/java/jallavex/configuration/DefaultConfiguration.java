/*
 * Assembles a Configuration from one directory: the system settings, a key loader derived from
 * them, and the host list whose replica public keys come from that loader.
 */
package jallavex.configuration;

import jallavex.configuration.hosts.DefaultHostsConfiguration;
import jallavex.configuration.hosts.HostsConfiguration;
import jallavex.configuration.keys.KeyLoader;
import jallavex.configuration.system.DefaultSystemConfiguration;
import jallavex.identity.NodeIdentifier;

import java.nio.file.Path;

public class DefaultConfiguration extends AbstractConfiguration {

	private static final long serialVersionUID = 3715155640342568163L;
	
	public DefaultConfiguration(SystemConfiguration system, HostsConfiguration hosts, KeyLoader keyLoader) {
		super(system, hosts, keyLoader);
	}
	
	public static DefaultConfiguration fromConfigurationDirectory(NodeIdentifier self, Path configurationDirectory) {
		SystemConfiguration system = new DefaultSystemConfiguration(self, configurationDirectory);
		// Must follow the system configuration, since KeyLoader.create reads it, and precede the
		// hosts, which load each replica's key through it.
		KeyLoader keyLoader = KeyLoader.create(system);
		HostsConfiguration hosts = new DefaultHostsConfiguration(self, configurationDirectory, keyLoader);
		return new DefaultConfiguration(system, hosts, keyLoader);
	}
}
