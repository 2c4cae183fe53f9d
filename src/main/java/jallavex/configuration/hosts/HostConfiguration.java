/*
 * Parses a space-separated server list into ServerDefinition entries during construction and
 * exposes them as a list. The constructor resolves the file path through the superclass and calls
 * load immediately. A missing or unreadable file is logged and leaves the list empty.
 */
package jallavex.configuration.hosts;

import jallavex.configuration.provider.ConfigurationProvider;
import jallavex.identity.NodeIdentifier;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the servers of the system from a configuration file in which
 * each line holds the server ID, the address, the client port and the
 * replica port.
 */
@Deprecated
public class HostConfiguration extends ConfigurationProvider {

	private static final long serialVersionUID = -199155375004509984L;

	public static final String DEFAULT_CONFIGURATION_FILE = "hosts.config";
	
	protected final List<ServerDefinition> servers = new ArrayList<>();
	
	public HostConfiguration(NodeIdentifier self, Path configurationDirectory) {
		this(self, configurationDirectory, "");
	}

	public HostConfiguration(NodeIdentifier self, Path configurationDirectory, String configurationFile) {
		super(self, configurationDirectory, HostConfiguration.DEFAULT_CONFIGURATION_FILE, configurationFile);

		load();
	}

	private void load() {
		logger.info("Reading cluster configuration from {}.", configurationFile);
		// A missing file raises FileNotFoundException, which is an IOException, so it is logged
		// rather than thrown.
		try (FileReader fr = new FileReader(configurationFile.toString());
			 BufferedReader rd = new BufferedReader(fr)){
			String line = null;
			while ((line = rd.readLine()) != null) {
				
				// ignore lines starting with #
				if (line.startsWith("#"))
					continue;
				
				// Only a single space separates tokens. A tab-separated line counts fewer tokens
				// and is skipped without a warning, as is an empty line.
				final StringTokenizer tokenizer = new StringTokenizer(line, " ");
				
				// only lines containing exactly four tokens are valid:
				// server ID, address, client port and replica port
				if (tokenizer.countTokens() == 4) {
					// A non-numeric id or port throws NumberFormatException, which is not caught
					// here and escapes the constructor.
					int id = Integer.valueOf(tokenizer.nextToken());
					final String host = tokenizer.nextToken();
					
					final int port = Integer.valueOf(tokenizer.nextToken());
					final int portRR = Integer.valueOf(tokenizer.nextToken());

					this.servers.add(new ServerDefinition(id, host, port, portRR));

					logger.info("{}: {}:{}/{}", id, host, port, portRR);
				}
			}
			
		} catch (IOException cause) {
			logger.error("Reading host configuration failed!", cause);
		}
		
		logger.info(">> Missing or misspelled values may be replaced with default values!");
	}
	
	public List<ServerDefinition> getServers() {
		// Returns the internal list itself, so changes made by callers affect this configuration.
		return this.servers;
	}

	/**
	 * As a non-static inner class, each definition holds a reference to its enclosing
	 * configuration. Its fields are public and mutable.
	 */
	public class ServerDefinition {
		public NodeIdentifier identifier;
		public String address;
		public int clientPort, replicaPort;

		public ServerDefinition(int id, String address, int clientPort, int replicaPort) {
			this.identifier = NodeIdentifier.replica(id);
			this.address = address;
			this.clientPort = clientPort;
			this.replicaPort = replicaPort;
		}
	}
}
