/*
 * Derives the directory and file layout of one simulation node from its base directory and fixes
 * the node's identifier. The constructor computes every path once into final fields. Output,
 * optimization and exploration logs sit in the base directory, measurements and intervals in
 * base/xmr, and the workload and all .config files in base/xmr/config. Nothing is checked on disk,
 * so a path may name a file that does not exist, and the getters only return the stored values.
 * Subclasses supply the node type, and NodesParser implementations create them from scanned
 * directories.
 */
package de.evrevo.simulation.fluidity.configuration;

import jallavex.identity.NodeIdentifier;

import de.evrevo.simulation.xmr.NodeType;
import de.evrevo.util.log.XmrLogger;

import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class NodeConfiguration {

	protected final XmrLogger logger = XmrLogger.getLogger(getClass());

	/**
	 * These relative paths are resolved against per-node directories in the constructor; none of
	 * them names an absolute location.
	 */
	protected static final Path XMR_DIRECTORY_PATH = Paths.get("xmr");
	protected static final Path XMR_CONFIGURATION_DIRECTORY_PATH = Paths.get("config");

	protected static final Path XMR_SIMULATION_WORKLOAD_PATH = Paths.get("workload.config");

	protected static final Path OUTPUT_FILE_PATH = Paths.get("output.txt");
	protected static final Path MEASUREMENTS_FILE_PATH = Paths.get("measurements.txt");
	protected static final Path INTERVALS_FILE_PATH = Paths.get("intervals.txt");
	protected static final Path OPTIMIZATION_LOG_FILE_PATH = Paths.get("optimization.log");
	protected static final Path EXPLORATION_LOG_FILE_PATH = Paths.get("exploration.log");

	protected static final Path XMR_SIMULATION_CONFIGURATION_PATH = Paths.get("simulation.config");
	protected static final Path XMR_LATENCIES_CONFIGURATION_PATH = Paths.get("latencies.config");
	protected static final Path XMR_LOCATIONS_CONFIGURATION_PATH = Paths.get("locations.config");
	protected static final Path XMR_HOSTS_CONFIGURATION_PATH = Paths.get("hosts.config");
	protected static final Path XMR_CLIENTS_CONFIGURATION_PATH = Paths.get("clients.config");
	protected static final Path XMR_SYSTEM_CONFIGURATION_PATH = Paths.get("system.config");

	protected final NodeType type;
	protected final int index;
	protected final NodeIdentifier identifier;

	protected final Path baseDirectory;
	protected final Path serviceDirectory;
	protected final Path configurationDirectory;

	protected final Path workloadFile;

	protected final Path outputFile;
	protected final Path measurementsFile;
	protected final Path intervalsFile;
	protected final Path optimizationLogFile;
	protected final Path explorationLogFile;

	protected final Path simulationConfigurationFile;
	protected final Path latenciesConfigurationFile;
	protected final Path locationsConfigurationFile;
	protected final Path serversConfigurationFile;
	protected final Path clientsConfigurationFile;
	protected final Path systemConfigurationFile;

	/**
	 * baseDirectory is the node's own directory, as found by a NodesParser scan; it is not checked
	 * for null or existence here.
	 */
	public NodeConfiguration(NodeType type, int index, Path baseDirectory) {
		this.type = type;
		this.index = index;

		// Clients get identifiers in steps of 1000, starting at 1000
		switch (type) {
		// Index 0 gives client 1000 and index 2 gives client 3000.
		case CLIENT -> this.identifier = NodeIdentifier.client((index + 1) * 1000);
		// Every non-client type, servers included, keeps its raw index together with the string
		// from the type's getType().
		default -> this.identifier = NodeIdentifier.node(index, type.getType());
		}

		this.baseDirectory = baseDirectory;
		// Order matters: configurationDirectory is resolved from serviceDirectory, which must be
		// set first, so the layout nests as base/xmr/config.
		this.serviceDirectory = baseDirectory.resolve(XMR_DIRECTORY_PATH);
		this.configurationDirectory = serviceDirectory.resolve(XMR_CONFIGURATION_DIRECTORY_PATH);

		// For a base directory B this gives B/xmr/config/workload.config.
		this.workloadFile = configurationDirectory.resolve(XMR_SIMULATION_WORKLOAD_PATH);

		this.outputFile = baseDirectory.resolve(OUTPUT_FILE_PATH);
		// Measurements and intervals go one level down in base/xmr, unlike the output file and the
		// two logs, which stay in base.
		this.measurementsFile = serviceDirectory.resolve(MEASUREMENTS_FILE_PATH);
		this.intervalsFile = serviceDirectory.resolve(INTERVALS_FILE_PATH);
		this.optimizationLogFile = baseDirectory.resolve(OPTIMIZATION_LOG_FILE_PATH);
		this.explorationLogFile = baseDirectory.resolve(EXPLORATION_LOG_FILE_PATH);

		this.simulationConfigurationFile = configurationDirectory.resolve(XMR_SIMULATION_CONFIGURATION_PATH);
		this.latenciesConfigurationFile = configurationDirectory.resolve(XMR_LATENCIES_CONFIGURATION_PATH);
		this.locationsConfigurationFile = configurationDirectory.resolve(XMR_LOCATIONS_CONFIGURATION_PATH);
		// The servers file is named hosts.config on disk.
		this.serversConfigurationFile = configurationDirectory.resolve(XMR_HOSTS_CONFIGURATION_PATH);
		this.clientsConfigurationFile = configurationDirectory.resolve(XMR_CLIENTS_CONFIGURATION_PATH);
		this.systemConfigurationFile = configurationDirectory.resolve(XMR_SYSTEM_CONFIGURATION_PATH);

		logger.info("Node configuration initialized for {} {}.", type, index);
	}

	public NodeType getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

	public NodeIdentifier getIdentifier() {
		return identifier;
	}

	public Path getBaseDirectory() {
		return baseDirectory;
	}

	public Path getServiceDirectory() {
		return serviceDirectory;
	}

	public Path getConfigurationDirectory() {
		return configurationDirectory;
	}

	public Path getWorkloadFile() {
		return workloadFile;
	}

	public Path getOutputFile() {
		return outputFile;
	}

	public Path getMeasurementsFile() {
		return measurementsFile;
	}

	public Path getIntervalsFile() {
		return intervalsFile;
	}

	public Path getOptimizationLogFile() {
		return optimizationLogFile;
	}

	public Path getExplorationLogFile() {
		return explorationLogFile;
	}

	public Path getSimulationConfigurationFile() {
		return simulationConfigurationFile;
	}

	public Path getLatenciesConfigurationFile() {
		return latenciesConfigurationFile;
	}

	public Path getLocationsConfigurationFile() {
		return locationsConfigurationFile;
	}

	public Path getServersConfigurationFile() {
		return serversConfigurationFile;
	}

	public Path getClientsConfigurationFile() {
		return clientsConfigurationFile;
	}

	public Path getSystemConfigurationFile() {
		return systemConfigurationFile;
	}

}
