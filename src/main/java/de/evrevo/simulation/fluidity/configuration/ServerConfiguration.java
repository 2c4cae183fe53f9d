/*
 * Node configuration for a server: passes NodeType.SERVER, the index and the base directory to
 * NodeConfiguration.
 */
package de.evrevo.simulation.fluidity.configuration;

import de.evrevo.simulation.xmr.NodeType;

import java.nio.file.Path;

public class ServerConfiguration extends NodeConfiguration {

	public ServerConfiguration(int index, Path configurationDirectory) {
		super(NodeType.SERVER, index, configurationDirectory);
	}

}
