/*
 * Finds client node directories by probing numbered names from index 0 until one is missing. Each
 * directory found becomes a ClientConfiguration keyed by its identifier; the shared scanning logic
 * lives in NodesParser.
 */
package de.evrevo.simulation.fluidity.configuration;

import jallavex.identity.NodeIdentifier;

import de.evrevo.simulation.xmr.NodeType;

import java.nio.file.Path;
import java.util.Map;

public class ClientsParser extends NodesParser<ClientConfiguration> {

	public ClientsParser(Path configurationDirectory) {
		super(configurationDirectory);
	}

	@Override
	public Map<NodeIdentifier, ClientConfiguration> scan() {
		return scan(NodeType.CLIENT);
	}

	@Override
	protected ClientConfiguration createConfiguration(int index, Path configurationDirectory) {
		return new ClientConfiguration(index, configurationDirectory);
	}
}
