/*
 * Deprecated contract that exposes one Configuration and takes change listeners.
 */
package jallavex.configuration;

@Deprecated
public interface ConfigurationManager {
	Configuration getConfiguration();
	void addConfigurationListener(ConfigurationChangeListener listener);
}
