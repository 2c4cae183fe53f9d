/*
 * Loads the node's system configuration file into a key-value map and passes that single mutable
 * map to each configuration part in turn: debug, consensus, communication, group, security, state,
 * static, location and location optimization. Each part removes the keys it reads, so a key taken
 * by an earlier part is gone for later ones, and anything left in the map afterwards is ignored.
 * The getters return the parts built once in the constructor.
 */
package jallavex.configuration.system;

import jallavex.configuration.SystemConfiguration;
import jallavex.configuration.provider.ConfigurationProvider;
import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationConfiguration;
import jallavex.location.LocationOptimizationConfiguration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class DefaultSystemConfiguration extends ConfigurationProvider implements SystemConfiguration {

	private static final long serialVersionUID = 1793993538830504992L;

	protected final DebugConfiguration debugConfiguration;
	
	protected final ConsensusConfiguration consensusConfiguration;

	protected final CommunicationConfiguration communicationConfiguration;

	protected final GroupConfiguration groupConfiguration;
	
	protected final LocationConfiguration locationConfiguration;
	
	protected final LocationOptimizationConfiguration locationOptimizationConfiguration;
	
	protected final SecurityConfiguration securityConfiguration;

	protected final StateConfiguration stateConfiguration;

	protected final StaticConfiguration staticConfiguration;

	protected final Map<String, String> configs;

	public DefaultSystemConfiguration (NodeIdentifier self, Path configurationDirectory) {

		this (self, configurationDirectory, "");

	}

	public DefaultSystemConfiguration (NodeIdentifier self, Path configurationDirectory, String configurationFile) {
		super (self, configurationDirectory, "system.config", configurationFile);

		// loadConfig reads this.configurationFile, so it runs after the super call. Its map must
		// exist before any part is built.
		this.configs = this.loadConfig ();

		debugConfiguration = new DefaultDebugConfiguration (this.configs);
		consensusConfiguration = new DefaultConsensusConfiguration (this.configs);
		communicationConfiguration = new DefaultCommunicationConfiguration (this.configs);
		groupConfiguration = new DefaultGroupConfiguration (this.configs);
		securityConfiguration = new DefaultSecurityConfiguration (this.configs);
		stateConfiguration = new DefaultStateConfiguration (this.configs);
		// The static part receives the directory as a string together with the node id passed to
		// this constructor.
		staticConfiguration = new DefaultStaticConfiguration (self, configurationDirectory.toString (), this.configs);
		locationConfiguration = new LocationConfiguration (this.configs);
		locationOptimizationConfiguration = new LocationOptimizationConfiguration(this.configs);
	}

	protected Map<String, String> loadConfig () {

		Map<String, String> result = new HashMap<> ();

		this.logger.info ("Reading system configuration from {}.", this.configurationFile.toAbsolutePath ());

		try (FileReader fr = new FileReader (this.configurationFile.toString ()); BufferedReader rd = new BufferedReader (fr)) {


			String line = null;
			while((line = rd.readLine()) != null) {
				// Only lines whose very first character is # count as comments. A # line with
				// leading spaces is parsed like any other line.
				if(!line.startsWith("#")) {
					StringTokenizer tokenizer = new StringTokenizer(line,"=");
					// At least two =-separated tokens are needed. "a=" or a blank line is skipped,
					// and "a=b=c" keeps key a with value b and drops the rest.
					if(tokenizer.countTokens() > 1) {
						String key = tokenizer.nextToken().trim();
						String value = tokenizer.nextToken().trim();

						// A repeated key keeps its last value.
						result.put(key, value);
						this.logger.info("{} = {}", key, value);

					}
				}
			}

		} catch (IOException cause) {

			// A read failure is only logged. The map read so far, which may be empty, is returned,
			// and the parts fall back to their defaults.
			this.logger.error ("Reading system configuration failed!",  cause);

		}

		this.logger.info(">> Missing or misspelled values may be replaced with default values!");

		return result;

	}
	
	@Override
	public LocationConfiguration getLocationConfiguration() {
		return this.locationConfiguration;
	}

	@Override
	public LocationOptimizationConfiguration getLocationOptimizationConfiguration() {
		return this.locationOptimizationConfiguration;
	}
	
	@Override
	public DebugConfiguration getDebugConfiguration() {
		return this.debugConfiguration;
	}

	@Override
	public ConsensusConfiguration getConsensusConfiguration() {
		return consensusConfiguration;
	}

	@Override
	public CommunicationConfiguration getCommunicationConfiguration() {
		return communicationConfiguration;
	}

	@Override
	public GroupConfiguration getGroupConfiguration() {
		return groupConfiguration;
	}

	@Override
	public SecurityConfiguration getSecurityConfiguration() {
		return securityConfiguration;
	}

	@Override
	public StateConfiguration getStateConfiguration() {
		return stateConfiguration;
	}

	@Override
	public StaticConfiguration getStaticConfiguration () {
		return staticConfiguration;
	}

}
