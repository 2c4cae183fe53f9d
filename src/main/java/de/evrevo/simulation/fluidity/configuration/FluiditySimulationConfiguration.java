/*
 * Builds the whole simulation setup for one node from its directory. The constructor first reads
 * simulation.config from nodeDirectory/xmr/config. It then scans the parent directory for numbered
 * client and server node directories and indexes the resulting configurations both by identifier
 * and by index. Last, it parses the clients' workload and every node's latencies. Everything is
 * computed once in the constructor and held in final fields. The getters only return or delegate:
 * node names come from the properties file and the step count comes from the workload.
 */
package de.evrevo.simulation.fluidity.configuration;

import jallavex.identity.NodeIdentifier;

import de.evrevo.simulation.fluidity.Latencies;
import de.evrevo.simulation.fluidity.workload.FluidityWorkload;
import de.evrevo.simulation.fluidity.workload.FluidityWorkloadParser;
import de.evrevo.simulation.util.PathUtils;
import de.evrevo.simulation.xmr.configuration.XmrSimulationConfiguration;
import de.evrevo.util.log.XmrLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FluiditySimulationConfiguration implements XmrSimulationConfiguration {

	protected static final String SERVICE_DIRECTORY_NAME = "xmr";
	protected static final String CONFIGURATION_DIRECTORY_NAME = "config";

	protected final XmrLogger logger = XmrLogger.getLogger(getClass());

	protected final String nodeIdentifier;
	protected final NodeIdentifier self;
	protected final Path executionDirectory;
	protected final Path nodeDirectory;
	protected final Path configurationDirectory;

	protected final FluiditySimulationPropertiesConfiguration configuration;

	protected final Map<NodeIdentifier, ClientConfiguration> clientConfigurationsByNode;
	protected final Map<NodeIdentifier, ServerConfiguration> serverConfigurationsByNode;
	protected final Map<Integer, ClientConfiguration> clientConfigurationsByIndex;
	protected final Map<Integer, ServerConfiguration> serverConfigurationsByIndex;

	protected final FluidityWorkload workload;
	protected final Latencies latencies;

	public FluiditySimulationConfiguration(Path nodeDirectory, String nodeIdentifier) {
	    logger.info("Reading XMR simulation configuration from {}.", nodeDirectory);
		this.nodeIdentifier = nodeIdentifier;
		this.self = NodeIdentifier.node(nodeIdentifier);
		this.nodeDirectory = PathUtils.verifyDirectory(nodeDirectory);
		// The parent of the node directory holds all sibling node directories, so it is the scan
		// root for both parsers below.
		this.executionDirectory = PathUtils.verifyDirectory(nodeDirectory.getParent());
		this.configurationDirectory = nodeDirectory.resolve(SERVICE_DIRECTORY_NAME).resolve(CONFIGURATION_DIRECTORY_NAME);

		this.configuration = new FluiditySimulationPropertiesConfiguration(configurationDirectory);

		this.clientConfigurationsByIndex = new LinkedHashMap<>();
		this.serverConfigurationsByIndex = new LinkedHashMap<>();

		// Both scans must run before the index maps, the workload parser and the latency parser,
		// because all of them read from these two maps.
		this.clientConfigurationsByNode = new ClientsParser(nodeDirectory.getParent()).scan();
		this.serverConfigurationsByNode = new ServersParser(nodeDirectory.getParent()).scan();

		for (ClientConfiguration clientConfiguration : clientConfigurationsByNode.values()) {
			// The index maps follow scan order; client and server indexes live in separate maps,
			// so client index 0 and server index 0 do not collide.
			clientConfigurationsByIndex.put(clientConfiguration.getIndex(), clientConfiguration);
		}

		for (ServerConfiguration serverConfiguration : serverConfigurationsByNode.values()) {
			serverConfigurationsByIndex.put(serverConfiguration.getIndex(), serverConfiguration);
		}

		this.workload = new FluidityWorkloadParser(new ArrayList<>(clientConfigurationsByNode.values())).parseWorkload();
		this.latencies = new FluidityLatenciesParser(new ArrayList<>(clientConfigurationsByNode.values()),
				new ArrayList<>(serverConfigurationsByNode.values())).parseLatencies();
	}

	public Path getConfigurationDirectory() {
		return configurationDirectory;
	}

	public String getNodeIdentifier() {
		return nodeIdentifier;
	}

	public NodeIdentifier getSelf() {
		return self;
	}

	public Path getXmrConfigurationDirectory() {
		return getXmrConfigurationDirectory(self);
	}

	public Path getXmrConfigurationDirectory(NodeIdentifier node) {
		// Clients are checked before servers; a node in neither map raises
		// IllegalArgumentException rather than returning null.
		if (clientConfigurationsByNode.containsKey(node)) {
			return clientConfigurationsByNode.get(node).getConfigurationDirectory();
		} else if (serverConfigurationsByNode.containsKey(node)) {
			return serverConfigurationsByNode.get(node).getConfigurationDirectory();
		}

		throw new IllegalArgumentException("No configuration for node " + node);
	}

	public FluidityWorkload getWorkload() {
		return workload;
	}

	public Latencies getLatencies() {
		return latencies;
	}

	@Override
	public String getNode() {
		return configuration.getNode();
	}

	@Override
	public String getSimulationNode() {
		return configuration.getSimulationNode();
	}

	@Override
	public int getNumberOfSteps() {
		// Delegates to the workload parsed in the constructor, not to the properties file.
		return workload.getNumberOfSteps();
	}

}
