/*
 * Deprecated manager that builds one DefaultConfiguration eagerly in its constructor and hands out
 * that same instance on every call. Listeners are only appended to a list.
 */
package jallavex.configuration;

import jallavex.identity.NodeIdentifier;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DefaultConfigurationManager implements ConfigurationManager {

	public static final String DEFAULT_CONFIGURATION_DIRECTORY = "config";

	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	
	protected final NodeIdentifier self; 
	protected final Configuration configuration;
	protected final List<ConfigurationChangeListener> configurationListeners;
	
	public DefaultConfigurationManager(NodeIdentifier self, Path configurationDirectory) {
		this.self = self;
		if(configurationDirectory == null) {
			// A relative path, so it resolves against the process's working directory; the name
			// matches SystemConfiguration's default directory.
			configurationDirectory = Paths.get(DEFAULT_CONFIGURATION_DIRECTORY);
		}
		
		// Loading happens here, so a host-file read or key failure surfaces as an exception from
		// this constructor.
		this.configuration = DefaultConfiguration.fromConfigurationDirectory(self, configurationDirectory);
		this.configurationListeners = new ArrayList<>();
	}

	@Override
	public void addConfigurationListener(ConfigurationChangeListener listener) {
		configurationListeners.add(listener);
	}

	@Override
	public Configuration getConfiguration() {
		return configuration;
	}
}
