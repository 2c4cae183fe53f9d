/*
 * Contract that splits system-wide settings into nine typed sections, each fetched through its own
 * getter. It also names the default directory and file the settings are read from, and requires
 * implementations to be serializable.
 */
package jallavex.configuration;

import jallavex.configuration.system.CommunicationConfiguration;
import jallavex.configuration.system.ConsensusConfiguration;
import jallavex.configuration.system.DebugConfiguration;
import jallavex.configuration.system.GroupConfiguration;
import jallavex.configuration.system.SecurityConfiguration;
import jallavex.configuration.system.StateConfiguration;
import jallavex.configuration.system.StaticConfiguration;
import jallavex.location.LocationConfiguration;
import jallavex.location.LocationOptimizationConfiguration;

import java.io.Serializable;

public interface SystemConfiguration extends Serializable {

	/**
	 * Same name as DefaultConfigurationManager's fallback directory.
	 */
	public static final String DEFAULT_CONFIGURATION_DIRECTORY = "config";
	public static final String DEFAULT_CONFIGURATION_FILE = "system.config";
	
	DebugConfiguration getDebugConfiguration();
	ConsensusConfiguration getConsensusConfiguration();
	CommunicationConfiguration getCommunicationConfiguration();
	GroupConfiguration getGroupConfiguration();
	LocationConfiguration getLocationConfiguration();
	LocationOptimizationConfiguration getLocationOptimizationConfiguration();
	SecurityConfiguration getSecurityConfiguration();
	StateConfiguration getStateConfiguration();
	StaticConfiguration getStaticConfiguration();

}
