/*
 * Finds server node directories by probing numbered names from index 0 until one is missing. Each
 * directory found becomes a ServerConfiguration keyed by its identifier; the shared scanning logic
 * lives in NodesParser.
 */
package de.evrevo.simulation.fluidity.configuration;

import jallavex.identity.NodeIdentifier;

import de.evrevo.simulation.xmr.NodeType;

import java.nio.file.Path;
import java.util.Map;

public class ServersParser extends NodesParser<ServerConfiguration> {

	public ServersParser(Path configurationDirectory) {
		super(configurationDirectory);
	}

	@Override
	protected ServerConfiguration createConfiguration(int index, Path configurationDirectory) {
		return new ServerConfiguration(index, configurationDirectory);
	}

	@Override
	public Map<NodeIdentifier, ServerConfiguration> scan() {
		return scan(NodeType.SERVER);
	}
}
