/*
 * Scans a parent directory for numbered node directories of one type and builds a configuration
 * for each, keyed by node identifier in index order. Subclasses fix the type in scan() and the
 * concrete class in createConfiguration.
 */
package de.evrevo.simulation.fluidity.configuration;

import jallavex.identity.NodeIdentifier;

import de.evrevo.simulation.xmr.NodeType;
import de.evrevo.util.log.XmrLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class NodesParser<C extends NodeConfiguration> {

	protected final XmrLogger logger = XmrLogger.getLogger(getClass());

	protected final Path configurationDirectory;

	public NodesParser(Path configurationDirectory) {
		this.configurationDirectory = configurationDirectory;
	}

	public abstract Map<NodeIdentifier, C> scan();

	protected Map<NodeIdentifier, C> scan(NodeType type) {
		Map<NodeIdentifier, C> result = new LinkedHashMap<>();

		Map<Integer, Path> directories = scanDirectories(type);

		for (Map.Entry<Integer, Path> entry : directories.entrySet()) {
			C configuration = createConfiguration(entry.getKey(), entry.getValue());
			// If two identifiers coincide, only the later configuration stays in the map.
			result.put(configuration.getIdentifier(), configuration);
		}

		return result;
	}

	protected abstract C createConfiguration(int index, Path configurationDirectory);

	protected Map<Integer, Path> scanDirectories(NodeType type) {
		logger.debug("Scanning node directories.");

		Map<Integer, Path> result = new LinkedHashMap<>();

		boolean found = true;
		// Probing starts at 0 and stops at the first missing name, so indexes 0 and 2 without 1
		// yield only index 0, and a missing index 0 yields an empty map. Files.exists also accepts
		// a plain file of that name.
		for (int i = 0; found; i++) {
			Path nodeDirectory = configurationDirectory.resolve(type.getIdentifier() + i);

			if (Files.exists(nodeDirectory)) {
				logger.debug("Adding {} node directory {}.", type.getIdentifier(), nodeDirectory);
				result.put(i, nodeDirectory);
			} else {
				logger.debug("No node with index {} and type {} found. Stopping scan.", i, type.getIdentifier());
				found = false;
			}
		}

		return result;
	}

}
