/*
 * Reads clients from a whitespace-separated text file into a map keyed by numeric id, plus a
 * sorted list of the same clients. Each usable line holds id, host and port. Lines starting with #
 * and empty lines are skipped, and lines with another token count are logged and ignored. Lookups
 * go either straight by id or through a normalization that folds large ids down to a small key.
 */
package jallavex.configuration.hosts;

import jallavex.configuration.provider.ConfigurationProvider;
import jallavex.identity.ClientAddress;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteClientIdentifier;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClientsConfiguration extends ConfigurationProvider implements ClientsConfiguration {
	
	private static final long serialVersionUID = 8877613457531627015L;

	protected final Map<Integer, RemoteClientIdentifier> clientMapping;
	protected final List<RemoteClientIdentifier> clients;
	
	public DefaultClientsConfiguration(NodeIdentifier self, Path configurationDirectory) {
		this(self, configurationDirectory, "");
	}
	public DefaultClientsConfiguration(NodeIdentifier self, Path configurationDirectory, String configurationFile) {
		super(self, configurationDirectory, DEFAULT_CONFIGURATION_FILE, configurationFile);

		// loadConfig reads the inherited configurationFile, so it must run after the super call.
		this.clientMapping = loadConfig();
		this.clients = new ArrayList<RemoteClientIdentifier>(clientMapping.values());
		Collections.sort(clients);
	}
	
	protected Map<Integer, RemoteClientIdentifier> loadConfig() {
		Map<Integer, RemoteClientIdentifier> result = new HashMap<>();
		
		logger.info("Reading host configuration from {}.", configurationFile);
		try(FileReader fr = new FileReader(configurationFile.toFile());
			BufferedReader rd = new BufferedReader(fr)) {
			String line = null;
			while ((line = rd.readLine()) != null) {
				if (line.startsWith("#") || line.isEmpty())
					continue;
				
				// A line with leading whitespace gains an empty first token, so it no longer has
				// three tokens and is skipped below.
				String[] tokens = line.split("\\s+");
				
				logger.trace("Parsing {} tokens from line: {}", tokens.length, line);
				RemoteClientIdentifier replica = null;
				if(tokens.length != 3) {
					logger.warn("Cannot parse host from line: {}", line);
					continue;
				}

				// A non-numeric id or port throws NumberFormatException, which the IOException
				// handler does not catch, so it escapes the constructor.
				int identifier = Integer.parseInt(tokens[0]);
				String hostAddress = tokens[1];
				int clientPort = Integer.parseInt(tokens[2]);
				replica = new RemoteClientIdentifier(identifier, new ClientAddress(hostAddress, clientPort));
				logger.info("Added {}", replica);
				
				// A repeated id replaces the earlier client.
				result.put(identifier, replica);
			}
		} catch (IOException cause) {
			// Failure to open or read the file is only logged; the clients parsed so far, possibly
			// none, are kept.
			logger.error("Reading host configuration failed!", cause);
		}
		
		logger.info(">> Missing or misspelled values may be replaced with default values!");
		
		return result;
	}
	
	@Override
	public List<RemoteClientIdentifier> getClients() {
		return clients;
	}
	
	@Override
	public RemoteClientIdentifier getClient(int id) {
		return clientMapping.get(id);
	}
	
	/**
	 * Ids above 10000 become id/10000-1 and ids from 1001 to 10000 become id/1000-1, e.g. 25000
	 * gives 1, 3500 gives 2, 10000 gives 9. Ids up to 1000 are used unchanged, and only a negative
	 * id yields a negative key and the exception.
	 */
	public RemoteClientIdentifier getClientWithNormalizedId(int id) {
		int accessId = id;
		if(id > 10000) {
			accessId = id / 10000 - 1;
		} else if(id > 1000) {
			accessId = id / 1000 - 1;
		}
		if(accessId < 0) {
			throw new IllegalStateException("Could not normalize client identifier!");
		}
		
		return clientMapping.get(accessId);
	}
}
