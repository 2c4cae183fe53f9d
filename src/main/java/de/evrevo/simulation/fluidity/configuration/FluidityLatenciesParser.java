/*
 * Reads each node's latencies.config into a per-node latency table and gathers all tables into one
 * Latencies object. parseLatencies() handles the server configurations first, then the client
 * ones. For each node it calls the per-file overload on that node's latencies file and stores the
 * result under the node index. Each file yields two maps, one for server targets and one for
 * client targets, keyed by the number after the prefix.
 */
package de.evrevo.simulation.fluidity.configuration;

import de.evrevo.simulation.fluidity.Latencies;
import de.evrevo.simulation.fluidity.NodeLatencies;
import de.evrevo.util.log.XmrLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FluidityLatenciesParser {

	protected final XmrLogger logger = XmrLogger.getLogger(getClass());

	protected final Pattern pattern;

	protected final List<ClientConfiguration> clientConfigurations;
	protected final List<ServerConfiguration> serverConfigurations;

	public FluidityLatenciesParser(List<ClientConfiguration> clientConfigurations, List<ServerConfiguration> serverConfigurations) {
		// Anchored at both ends, so a first token such as client12x or xclient1 is rejected; group
		// 2 holds the index digits.
		this.pattern = Pattern.compile("^(server|client)(\\d+)$");
		this.clientConfigurations = clientConfigurations;
		this.serverConfigurations = serverConfigurations;
	}

	public Latencies parseLatencies() {
		// LinkedHashMap keeps the order of the configuration lists; two configurations with the
		// same index leave only the later one.
		Map<Integer, NodeLatencies> serverLatencies = new LinkedHashMap<>();
		Map<Integer, NodeLatencies> clientLatencies = new LinkedHashMap<>();

		for (ServerConfiguration configuration : serverConfigurations) {
			NodeLatencies nodeLatencies = parseLatencies(configuration.getLatenciesConfigurationFile());
			serverLatencies.put(configuration.getIndex(), nodeLatencies);
			logger.debug("Parsed latencies for server {}: {}", configuration.getIndex(), nodeLatencies);
		}

		for (ClientConfiguration configuration : clientConfigurations) {
			NodeLatencies nodeLatencies = parseLatencies(configuration.getLatenciesConfigurationFile());
			clientLatencies.put(configuration.getIndex(), nodeLatencies);
			logger.debug("Parsed latencies for client {}: {}", configuration.getIndex(), nodeLatencies);
		}

		return new Latencies(serverLatencies, clientLatencies);
	}

	protected NodeLatencies parseLatencies(Path latenciesFile) {
		Map<Integer, Integer> serverLatencies = new HashMap<>();
		Map<Integer, Integer> clientLatencies = new HashMap<>();

		try {
			List<String> lines = Files.readAllLines(latenciesFile);
			for (String line : lines) {
				line = line.trim();

				// An empty line splits into one empty token and is logged and skipped, as is any
				// line with more or fewer than two tokens.
				String[] parts = line.split("\\s+");

				if (parts.length != 2) {
					logger.warn("Ignoring line: " + line);
					continue;
				}

				Matcher matcher = pattern.matcher(parts[0]);
				if (matcher.find()) {
					if (line.startsWith("client")) {
						// The value is read as a double and truncated toward zero, so client3 12.9
						// stores 12 under index 3. A repeated index overwrites the earlier value.
						// A non-numeric value throws NumberFormatException out of this method,
						// because only IOException is caught.
						clientLatencies.put(Integer.parseInt(matcher.group(2)), (int) Double.parseDouble(parts[1]));
					} else if (line.startsWith("server")) {
						serverLatencies.put(Integer.parseInt(matcher.group(2)), (int) Double.parseDouble(parts[1]));
					} else {
						logger.warn("Could not parse latencies from lien: " + line);
					}
				} else {
					logger.warn("Ignoring line: " + line);
				}
			}
		} catch (IOException cause) {
			throw new RuntimeException("Error while parsing latencies file " + latenciesFile, cause);
		}

		return new NodeLatencies(serverLatencies, clientLatencies);
	}

}
