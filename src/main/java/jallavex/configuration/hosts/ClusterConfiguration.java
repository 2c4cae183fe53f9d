/*
 * Deprecated map from node identifier to remote replica. It is seeded from a HostConfiguration's
 * server definitions, and each replica's public key is loaded by its numeric identifier. Any key
 * or I/O failure while seeding aborts construction with an unchecked exception. After that,
 * entries can be added, replaced, removed and looked up, and the numeric identifiers can be listed
 * in sorted order.
 */
package jallavex.configuration.hosts;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.keys.KeyLoader;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteReplicaIdentifier;
import jallavex.identity.ReplicaAddress;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class ClusterConfiguration {

	private final HashMap<NodeIdentifier, RemoteReplicaIdentifier> servers;
	
	public ClusterConfiguration(HostConfiguration hostConfiguration, KeyLoader keyLoader) {
		this.servers = new HashMap<NodeIdentifier, RemoteReplicaIdentifier>();
		
		for(HostConfiguration.ServerDefinition server : hostConfiguration.getServers()) {
			RemoteReplicaIdentifier identifier = null;
			try {
				identifier = fromServerDefinition(server, keyLoader);
			} catch (NoSuchAlgorithmException | InvalidKeySpecException | CertificateException | IOException cause) {
				throw new UncheckedJallaVexException("Could not add replica to cluster!", cause);
			}
			// Keyed by the definition's identifier, so a duplicate identifier keeps only the last
			// server.
			servers.put(server.identifier, identifier);
		}
	}
	
	/**
	 * Combines address, client port and replica port with the key fetched by the numeric
	 * identifier; checked key and I/O errors pass to the caller.
	 */
	public static RemoteReplicaIdentifier fromServerDefinition(HostConfiguration.ServerDefinition server, KeyLoader keyLoader) 
			throws NoSuchAlgorithmException, InvalidKeySpecException, CertificateException, IOException {
		return new RemoteReplicaIdentifier(server.identifier.getIdentifier(), 
				new ReplicaAddress(server.address, server.clientPort, server.replicaPort),
				keyLoader.loadPublicKey(server.identifier.getIdentifier()));
	}
	
	public RemoteReplicaIdentifier get(NodeIdentifier node) {
		// Returns null when the node is absent.
		return servers.get(node);
	}
	
	public void add(RemoteReplicaIdentifier node) {
		// Uses the replica itself as key, so an entry equal to it is replaced; update performs
		// exactly the same put.
		servers.put(node, node);
	}
	
	public void remove(NodeIdentifier node) {
		servers.remove(node);
	}
	
	public void update(RemoteReplicaIdentifier node) {
		servers.put(node, node);
	}
	
	public int getSize() {
		return servers.size();
	}
	
	public int[] getNumericalIdentifiers() {
		int[] result = new int[servers.size()];
		
		List<NodeIdentifier> serverList = new ArrayList<>(servers.keySet());
		// HashMap key order is unspecified, so the keys are sorted by their natural ordering to
		// make the result stable.
		Collections.sort(serverList);
		
		for(int i = 0; i < result.length; i++) {
			result[i] = serverList.get(i).getIdentifier();
		}
		
		return result;
	}
}
