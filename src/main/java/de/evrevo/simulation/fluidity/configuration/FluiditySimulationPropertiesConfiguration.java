/*
 * Loads simulation.config from a node's configuration directory with java.util.Properties. It
 * keeps the node name and the simulation node name, and each falls back to client0 when its key is
 * absent. The constructor checks the directory and the file before reading, and turns each failure
 * into IllegalArgumentException.
 */
package de.evrevo.simulation.fluidity.configuration;

import de.evrevo.util.arguments.ObjectArguments;
import de.evrevo.util.log.XmrLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class FluiditySimulationPropertiesConfiguration {

	protected static final String CONFIGURATION_FILE_NAME = "simulation.config";

	protected final XmrLogger logger = XmrLogger.getLogger(getClass());

	protected static final String PROPERTY_NODE = "simulation.node";
	protected static final String DEFAULT_NODE = "client0";

	protected static final String PROPERTY_SIMULATION_NODE = "simulation.node";
	protected static final String DEFAULT_SIMULATION_NODE = "client0";

	protected final String node;
	protected final String simulationNode;

	public FluiditySimulationPropertiesConfiguration(Path configurationDirectory) {
		ObjectArguments.objectNotNull(configurationDirectory, "configurationDirectory");

		// A null path is rejected by the check above; a missing path, or one that is not a
		// directory, fails here before any file is opened.
		if (Files.notExists(configurationDirectory) || !Files.isDirectory(configurationDirectory)) {
			throw new IllegalArgumentException(
					"Configuration directory " + configurationDirectory.toString() + " does not exist.");
		}

		Path configurationFilePath = configurationDirectory.resolve(CONFIGURATION_FILE_NAME);

		if (Files.notExists(configurationFilePath) || !Files.isRegularFile(configurationFilePath)) {
			throw new IllegalArgumentException(
					"Configuration file " + configurationFilePath.toString() + " does not exist.");
		}

		Properties properties = new Properties();
		try (FileInputStream fis = new FileInputStream(configurationFilePath.toString())) {
			properties.load(fis);
		} catch (IOException cause) {
			throw new IllegalArgumentException(
					"Failed to read configuration properties from: " + configurationFilePath, cause);
		}

		this.node = getStringProperty(properties, PROPERTY_NODE, DEFAULT_NODE);
		this.simulationNode = getStringProperty(properties, PROPERTY_SIMULATION_NODE, DEFAULT_SIMULATION_NODE);

		logger.info("Configuration loaded successfully from {}.", configurationFilePath);
		logger.info(toString());
	}

	protected int getIntegerProperty(Properties properties, String key, int defaultValue) {
		// The default is turned into a string and parsed like a stored value. A missing key with
		// default 5 therefore yields 5, while a stored value such as 5.0 or abc raises
		// IllegalArgumentException naming the key and the value.
		String value = properties.getProperty(key, String.valueOf(defaultValue));
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException cause) {
			throw new IllegalArgumentException("Property '" + key + "' must be an integer. Found: " + value, cause);
		}
	}

	protected String getStringProperty(Properties properties, String key, String defaultValue) {
		// A key present with an empty value returns the empty string, not the default; only an
		// absent key falls back.
		return properties.getProperty(key, defaultValue);
	}

	public String getNode() {
		return node;
	}

	public String getSimulationNode() {
		return simulationNode;
	}

	@Override
	public String toString() {
		return String.format("%s :: Node: %s, Simulation Node: %s",
				getClass().getSimpleName(),
				node,
				simulationNode);
	}
}
