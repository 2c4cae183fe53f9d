/*
 * Node configuration for a client: passes NodeType.CLIENT, the index and the base directory to
 * NodeConfiguration.
 */
package de.evrevo.simulation.fluidity.configuration;

import de.evrevo.simulation.xmr.NodeType;

import java.nio.file.Path;

public class ClientConfiguration extends NodeConfiguration {

	public ClientConfiguration(int index, Path configurationDirectory) {
		super(NodeType.CLIENT, index, configurationDirectory);
	}

}
