/*
 * Builds a process's configuration from a key=value text file and exposes it through the
 * Configuration contract. Construction runs in a fixed order. First the file is read into a map,
 * and security and channel settings are taken out of that map, with defaults. Next a key loader is
 * chosen unless one was given, and the crypto utility is initialised. Finally the location
 * settings are built from the keys that remain. Host lookups go to a hosts configuration created
 * last, and key access goes to the key loader.
 */
package jallavex.reconfiguration.util;

import jallavex.location.LocationConfiguration;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.configuration.keys.ECDSAKeyLoader;
import jallavex.configuration.keys.KeyLoader;
import jallavex.configuration.keys.RSAKeyLoader;
import jallavex.configuration.keys.SunECKeyLoader;
import jallavex.tom.util.TOMUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.LoggerFactory;

public class LegacyConfiguration extends ConfigurationArtifact implements Configuration {

	/**
	 * The process id of this node; it is passed to the key loader and returned by getProcessId.
	 */
	protected final int self;
	/**
	 * Entries read from the file; parsing removes the keys it consumes, so later readers see only
	 * the rest.
	 */
	protected final Map<String, String> configs;

	protected final LegacyHostsConfiguration hosts;
	protected final LocationConfiguration locationConfiguration;
	protected final LocationOptimizationConfiguration locationOptimizationConfiguration;

	protected boolean channelsBlocking;
	protected int autoConnectLimit;

	protected KeyLoader keyLoader;
	protected String secretKeyAlgorithm;
	protected String secretKeyAlgorithmProvider;
	protected String signatureAlgorithm;
	protected String signatureAlgorithmProvider;
	protected String hashAlgorithm;
	protected String hashAlgorithmProvider;
	/**
	 * The name read from the file for picking a key loader; it is consulted only when no loader
	 * was supplied.
	 */
	private String defaultKeyLoader;
	protected boolean defaultKeys = false;

	public LegacyConfiguration(int procId) {
		// An empty directory makes the artifact fall back to the default config directory.
		this(procId, "", null);
	}

	public LegacyConfiguration(int procId, KeyLoader loader) {
		this(procId, "", loader);
	}

	public LegacyConfiguration(int self, String configurationDirectory, KeyLoader loader) {
		super(DEFAULT_CONFIGURATION_DIRECTORY,
				Configuration.DEFAULT_CONFIGURATION_FILE,
				configurationDirectory,
				Configuration.DEFAULT_CONFIGURATION_FILE);

		this.self = self;
		// This must come before parseConfigurations, which reads and removes entries from this
		// map.
		this.configs = loadConfig();

		// A given key loader must be set before parsing so that no default one is created.
		if (loader != null) {
			this.keyLoader = loader;
		}

		parseConfigurations();

		// These are built after parsing, so they see the map with the autoconnect, channel and
		// system.communication keys already removed.
		this.locationConfiguration = new LocationConfiguration(configs);
		this.locationOptimizationConfiguration = new LocationOptimizationConfiguration(configs);

		// Load static configurations.
		this.hosts = new HostsConfig(configurationDirectory, "");
	}

	protected void parseConfigurations() {
		try {
			// Each setting is removed rather than read, so getProperty returns null for it
			// afterwards. A missing autoconnect key gives -1. A non-numeric value throws
			// NumberFormatException, which the catch below logs and rethrows.
			String s = configs.remove("system.autoconnect");
			if (s == null)
				autoConnectLimit = -1;
			else
				autoConnectLimit = Integer.parseInt(s);

			s = configs.remove("system.channels.blocking");
			// Only a case-insensitive "true" enables blocking channels; any other value, such as
			// "yes", leaves it false.
			if (s == null)
				channelsBlocking = false;
			else
				channelsBlocking = s.equalsIgnoreCase("true");

			s = configs.remove("system.communication.secretKeyAlgorithm");
			if (s == null) {
				secretKeyAlgorithm = Configuration.DEFAULT_SECRETKEY;
			} else {
				secretKeyAlgorithm = s;
			}

			s = configs.remove("system.communication.signatureAlgorithm");
			if (s == null) {
				signatureAlgorithm = Configuration.DEFAULT_SIGNATURE;
			} else {
				signatureAlgorithm = s;
			}

			s = configs.remove("system.communication.hashAlgorithm");
			if (s == null) {
				hashAlgorithm = Configuration.DEFAULT_HASH;
			} else {
				hashAlgorithm = s;
			}

			s = configs.remove("system.communication.secretKeyAlgorithmProvider");
			if (s == null) {
				secretKeyAlgorithmProvider = Configuration.DEFAULT_SECRETKEY_PROVIDER;
			} else {
				secretKeyAlgorithmProvider = s;
			}

			s = configs.remove("system.communication.signatureAlgorithmProvider");
			if (s == null) {
				signatureAlgorithmProvider = Configuration.DEFAULT_SIGNATURE_PROVIDER;
			} else {
				signatureAlgorithmProvider = s;
			}

			s = configs.remove("system.communication.hashAlgorithmProvider");
			if (s == null) {
				hashAlgorithmProvider = Configuration.DEFAULT_HASH_PROVIDER;
			} else {
				hashAlgorithmProvider = s;
			}

			s = configs.remove("system.communication.defaultKeyLoader");
			if (s == null) {
				defaultKeyLoader = Configuration.DEFAULT_KEYLOADER;
			} else {
				defaultKeyLoader = s;
			}

			// Like the other flags, a missing key means false.
			s = configs.remove("system.communication.defaultkeys");
			if (s == null) {
				this.defaultKeys = false;
			} else {
				this.defaultKeys = s.equalsIgnoreCase("true");
			}

			// This is skipped when the constructor was given a loader. An unrecognised name such
			// as "DSA" falls to the default branch and gets an ECDSA loader. Each loader is built
			// with this process id, the resolved config directory, the defaultKeys flag and the
			// configured signature algorithm.
			if (keyLoader == null) {
				switch (defaultKeyLoader) {
					case "RSA":
						keyLoader = new RSAKeyLoader(self, getConfigurationDirectoryPath().toString(),
								defaultKeys, signatureAlgorithm);
						break;
					case "ECDSA":
						keyLoader = new ECDSAKeyLoader(self, getConfigurationDirectoryPath().toString(),
								defaultKeys, signatureAlgorithm);
						break;
					case "SunEC":
						keyLoader = new SunECKeyLoader(self, getConfigurationDirectoryPath().toString(),
								defaultKeys, signatureAlgorithm);
						break;
					default:
						keyLoader = new ECDSAKeyLoader(self, getConfigurationDirectoryPath().toString(),
								defaultKeys, signatureAlgorithm);
						break;
				}
			}

			// The signature algorithm passed here is the one the key loader reports, not the
			// signatureAlgorithm field, so a supplied loader decides it.
			TOMUtil.init(this.secretKeyAlgorithm, keyLoader.getSignatureAlgorithm(),
					this.hashAlgorithm, this.secretKeyAlgorithmProvider,
					this.signatureAlgorithmProvider, this.hashAlgorithmProvider);
		} catch (Exception e) {
			// Any failure above, including one from building the key loader or from TOMUtil.init,
			// is logged and rethrown, so the constructor fails.
			LoggerFactory.getLogger(getClass()).error("Wrong system.config file format.");
			throw e;
		}
	}

	@Override
	public String getConfigHome() { return getConfigurationDirectoryPath().toString(); }

	@Override
	public boolean useDefaultKeys() {
		return defaultKeys;
	}

	@Override
	public final boolean useBlockingChannels() {
		return channelsBlocking;
	}

	@Override
	public final int getAutoConnectLimit() {
		return autoConnectLimit;
	}

	@Override
	public final String getSecretKeyAlgorithm() {
		return this.secretKeyAlgorithm;
	}

	@Override
	public final String getSignatureAlgorithm() {
		return this.signatureAlgorithm;
	}

	@Override
	public final String getHashAlgorithm() {
		return this.hashAlgorithm;
	}

	@Override
	public final String getSecretKeyAlgorithmProvider() {
		return this.secretKeyAlgorithmProvider;
	}

	@Override
	public final String getSignatureAlgorithmProvider() {
		return this.signatureAlgorithmProvider;
	}

	@Override
	public final String getHashAlgorithmProvider() {
		return this.hashAlgorithmProvider;
	}

	@Override
	public final String getProperty(String key) {
		// Returns null both for keys that were never in the file and for keys that
		// parseConfigurations consumed.
		Object o = configs.get(key);
		if (o != null) {
			return o.toString();
		} else {
			return null;
		}
	}

	@Override
	public final Map<String, String> getProperties() {
		// Returns the field itself rather than a copy, so changes made through it are seen by
		// getProperty.
		return configs;
	}

	/**
	 * Retrieves the InetSocketAddress of a specific process for client-to-server communication
	 *
	 * @param id Process ID
	 * @return The process' InetSocketAddress
	 */
	@Override
	public final InetSocketAddress getRemoteAddress(int id) {
		return hosts.getRemoteAddress(id);
	}

	/**
	 * Retrieves the InetSocketAddress of a specific process for server-to-server communication
	 *
	 * @param id Process ID
	 * @return The process' InetSocketAddress
	 */
	@Override
	public final InetSocketAddress getServerToServerRemoteAddress(int id) {
		return hosts.getServerToServerRemoteAddress(id);
	}

	/**
	 * Retrieves the InetSocketAddress (bind address) of a specific process
	 *
	 * @param id Process ID
	 * @return The process' InetSocketAddress
	 */
	@Override
	public final InetSocketAddress getLocalAddress(int id) {
		return hosts.getLocalAddress(id);
	}

	/**
	 * Retrieves the hostname (DNS or IP address) of a specific process.
	 *
	 * @param id Process ID
	 * @return the hostname
	 */
	@Override
	public final String getHost(int id) {
		return hosts.getHost(id);
	}

	@Override
	public final int getPort(int id) {
		return hosts.getPort(id);
	}

	@Override
	public final int getServerToServerPort(int id) {
		return hosts.getServerToServerPort(id);
	}

	@Override
	public final int getProcessId() {
		return self;
	}

	@Override
	public final void addHostInfo(int id, String host, int port, int portRR) {
		hosts.add(id, host, port, portRR);
	}

	@Override
	public PublicKey getPublicKey() {
		try {
			// Load failures are logged and reported as null rather than thrown, so callers must
			// check for null.
			return keyLoader.loadPublicKey();
		} catch (Exception e) {
			logger.error("Could not load public key", e);
			return null;
		}
	}

	@Override
	public PublicKey getPublicKey(int id) {
		try {
			// Failures get the same null-on-failure handling as getPublicKey().
			return keyLoader.loadPublicKey(id);
		} catch (Exception e) {
			logger.error("Could not load public key", e);
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey() {
		try {
			// Failures get the same null-on-failure handling as the public key loaders.
			return keyLoader.loadPrivateKey();
		} catch (Exception e) {
			logger.error("Could not load private key", e);
			return null;
		}
	}

	protected Map<String, String> loadConfig() {
		Map<String, String> result = new HashMap<String, String>();
		logger.info("Reading system configuration from {}.", getFilePath());

		// Open the 'system.config' configuration file
		try (FileReader fr = new FileReader(getFilePath().toString());
			 BufferedReader rd = new BufferedReader(fr)) {
			// While the end of the file isn't reached
			String line = null;
			// Lines are read one at a time. Only lines whose first character is # are treated as
			// comments, so an indented # line is tokenised like any other.
			while ((line = rd.readLine()) != null) {
				// Skip commented lines
				if (!line.startsWith("#")) {
					// Extract the configuration parameter/value and store in memory
					StringTokenizer str = new StringTokenizer(line, "=");
					// StringTokenizer drops empty tokens, so "=x" and blank lines give fewer than
					// two tokens and are skipped. Only the first two tokens count: "a=b=c" stores
					// a -> b, and "a==b" also stores a -> b. A repeated key keeps its last value.
					if (str.countTokens() > 1) {
						String key = str.nextToken().trim();
						String value = str.nextToken().trim();
						result.put(key, value);
						logger.info("{} = {}", key, value);
					}
				}
			}

		} catch (IOException cause) {
			// A missing or unreadable file is only logged, and the entries read so far are
			// returned (none if the open failed). Parsing then falls back to defaults.
			logger.error("Reading system configuration failed!", cause);
		}

		logger.info(">> Missing or misspelled values may be replaced with default values!");
		return result;
	}

	@Override
	public LegacyHostsConfiguration getHostsConfigs() {
		return hosts;
	}

	@Override
	public LocationConfiguration getLocationConfiguration() {
		return locationConfiguration;
	}

	@Override
	public LocationOptimizationConfiguration getLocationOptimizationConfiguration() {
		return locationOptimizationConfiguration;
	}
}
