/*
 * Holds the node's identity and configuration directory as passed in, plus one flag read from the
 * map: the shutdown hook switch. The hook key is removed from the map when read. It defaults to
 * true and is parsed with Boolean.parseBoolean, so any value other than "true" in some letter case
 * turns it off.
 */
package jallavex.configuration.system;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.ConfigurationPart;
import jallavex.identity.NodeIdentifier;

import java.util.HashMap;
import java.util.Map;

public class DefaultStaticConfiguration extends ConfigurationPart implements StaticConfiguration {

	private static final long serialVersionUID = 2686323582755853947L;

	protected final NodeIdentifier identifier;

	protected final String configurationDirectory;

	protected final boolean shutdownHookEnabled;

	public DefaultStaticConfiguration (NodeIdentifier identifier, String configurationDirectory) {

		this (identifier, configurationDirectory, new HashMap<> (0));

	}

	public DefaultStaticConfiguration (NodeIdentifier identifier, String configurationDirectory, Map<String, String> configurations) {
		// Identity and directory are stored before any parsing and are not checked for null.
		this.identifier = identifier;
		this.configurationDirectory = configurationDirectory;

		try {

			//shutdownhook
			String config = configurations.remove("system.shutdownhook");

			if (config != null)
				this.shutdownHookEnabled = Boolean.parseBoolean(config);
			else
				this.shutdownHookEnabled = true;
		}catch (Exception cause) {
			throw new UncheckedJallaVexException ("Could not parse static configuration!", cause);
		}

		//Unknown parameters are ignored.
	}

	@Override
	public boolean isShutdownHookEnabled () {
		return this.shutdownHookEnabled;
	}

	@Override
	public NodeIdentifier getIdentifier () {
		return this.identifier;
	}

	@Override
	public String getConfigurationDirectory () {
		return this.configurationDirectory;
	}

}
