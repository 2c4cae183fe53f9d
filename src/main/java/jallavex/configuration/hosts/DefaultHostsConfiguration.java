/*
 * Reads the replica list from a whitespace-separated hosts file into a map keyed by numeric id and
 * a sorted list of the same replicas. Each line names the id, host, service port and
 * group-communication port, optionally followed by an external identifier. Each replica gets the
 * public key the KeyLoader returns for its id. Unlike the clients reader, any read or key failure
 * aborts construction.
 */
package jallavex.configuration.hosts;

import jallavex.configuration.keys.KeyLoader;
import jallavex.configuration.provider.ConfigurationProvider;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.identity.RemoteReplicaIdentifier;
import jallavex.identity.ReplicaAddress;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultHostsConfiguration extends ConfigurationProvider implements HostsConfiguration {
	
	private static final long serialVersionUID = 8877613457531627015L;

	protected final Map<Integer, RemoteReplicaIdentifier> replicaMapping;
	protected final List<RemoteNodeIdentifier> replicas;
	protected final KeyLoader keyLoader;
	
	public DefaultHostsConfiguration(NodeIdentifier self, Path configurationDirectory, KeyLoader keyLoader) {
		this(self, configurationDirectory, "", keyLoader);
	}
	public DefaultHostsConfiguration(NodeIdentifier self, Path configurationDirectory, String configurationFile, KeyLoader keyLoader) {
		super(self, configurationDirectory, "hosts.config", configurationFile);

		// Must be assigned before loadConfig runs, since parsing loads every replica's key through
		// it.
		this.keyLoader = keyLoader;
		this.replicaMapping = loadConfig();
		this.replicas = new ArrayList<RemoteNodeIdentifier>(replicaMapping.values());
		// Sorted by the identifiers' natural order, so getReplicas need not follow file order.
		Collections.sort(replicas);
	}
	
	protected Map<Integer, RemoteReplicaIdentifier> loadConfig() {
		Map<Integer, RemoteReplicaIdentifier> result = new HashMap<>();
		
		logger.info("Reading host configuration from {}.", configurationFile);
		try(FileReader fr = new FileReader(configurationFile.toFile());
			BufferedReader rd = new BufferedReader(fr)) {
			String line = null;
			while ((line = rd.readLine()) != null) {
				if (line.startsWith("#") || line.isEmpty())
					continue;
				
				String[] tokens = line.split("\\s+");
				
				logger.trace("Parsing {} tokens from line: {}", tokens.length, line);
				RemoteReplicaIdentifier replica = null;
				// Other counts are logged and skipped. A line with leading whitespace gains an
				// empty first token, which either pushes the count out of range or makes parseInt
				// fail.
				if(tokens.length < 4 || tokens.length > 5) {
					logger.warn("Cannot parse host from line: {}", line);
					continue;
				}

				// A non-numeric id or port throws NumberFormatException, which is not among the
				// caught types and so escapes the constructor unwrapped.
				int identifier = Integer.parseInt(tokens[0]);
				String hostAddress = tokens[1];
				int servicePort = Integer.parseInt(tokens[2]);
				int groupCommunicationPort = Integer.parseInt(tokens[3]);

				// Four tokens build a replica without an external identifier; five add the fifth
				// token as one. Both variants load the key by the same numeric id.
				if(tokens.length == 4) {
					replica = new RemoteReplicaIdentifier(
							identifier,
							new ReplicaAddress(
									hostAddress,
									servicePort,
									groupCommunicationPort), 
							keyLoader.loadPublicKey(identifier));
				} else if(tokens.length == 5) {
					String externalIdentifier = tokens[4];
					replica = new RemoteReplicaIdentifier(
							identifier, 
							externalIdentifier,
							new ReplicaAddress(
									hostAddress,
									servicePort,
									groupCommunicationPort), 
							keyLoader.loadPublicKey(identifier));
				}
				
				logger.info("Added {}", replica);
				
				// A repeated id replaces the earlier replica in the map and therefore in the list.
				result.put(identifier, replica);
			}
		} catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | CertificateException cause) {
			// The catch is outside the loop, so the first read or key failure stops parsing.
			// The incomplete configuration is rejected.
			logger.error("Reading host configuration failed!", cause);
			throw new IllegalStateException("Reading host configuration failed!", cause);
		}
		
		logger.info(">> Missing or misspelled values may be replaced with default values!");
		
		return result;
	}
	
	@Override
	public List<RemoteNodeIdentifier> getReplicas() {
		// Returns the field itself, so callers share the one sorted list.
		return replicas;
	}
	
	@Override
	public RemoteReplicaIdentifier getReplica(int id) {
		return replicaMapping.get(id);
	}
}
