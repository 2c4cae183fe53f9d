package jallavex.configuration;

import jallavex.configuration.hosts.ClusterConfiguration;
import jallavex.configuration.system.DefaultSystemConfiguration;

/**
 * Listener that allows to react on changes of the configuration.
 *
 * @see Configuration
 * @see DefaultSystemConfiguration
 * @see ClusterConfiguration
 */
@Deprecated
public interface ConfigurationChangeListener {
	
	public void onConfigurationChange(final Configuration newConfiguration);
	
	public void onSystemConfigurationChange(final DefaultSystemConfiguration systemConfiguration);
	
	public void onClusterConfigurationChange(final ClusterConfiguration clusterConfiguration);
	
}
