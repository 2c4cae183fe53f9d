/*
 * Pairs every replica of a HostsConfiguration with a location from a LocationsConfiguration.
 * Construction builds a list in the hosts' order and a map by numeric id. Replicas with no known
 * location get a location identifier made from the node itself. Location queries and plain-replica
 * queries are forwarded unchanged to the wrapped configurations.
 */
package jallavex.configuration.hosts;

import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.LocatedReplicaIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.identity.RemoteReplicaIdentifier;
import jallavex.location.Location;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.identity.NodeLocationIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLocatedHostsConfiguration implements LocatedHostsConfiguration {

	private static final long serialVersionUID = -5838979000527276941L;
	
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	protected final HostsConfiguration hosts; 
	protected final LocationsConfiguration locations;
	protected final List<LocatedNodeIdentifier> locatedReplicas;
	protected final Map<Integer, LocatedNodeIdentifier> locatedReplicaMapping;
	
	public DefaultLocatedHostsConfiguration(HostsConfiguration hosts, LocationsConfiguration locations) {
		this.hosts = hosts;
		this.locations = locations;
		
		this.locatedReplicas = new ArrayList<>();
		this.locatedReplicaMapping = new HashMap<>();
		
		for(RemoteNodeIdentifier node : hosts.getReplicas()) {
			LocationIdentifier locationIdentifier = locations.getLocationOf(node);
			// A missing location is only a warning: the node gets its own NodeLocationIdentifier,
			// so every replica ends up located.
			if(locationIdentifier == null) {
				logger.warn("Location of node {} not found! Assigning numerical identifier", node);
				locationIdentifier = new NodeLocationIdentifier(node);
			}
			// Copies identifier, external identifier, address and public key, so the located
			// replica describes the same node plus its location.
			LocatedNodeIdentifier locatedNode = new LocatedReplicaIdentifier(
					node.getIdentifier(),
					node.getExternalIdentifier(),
					node.getAddress(), 
					node.getPublicKey(),
					locationIdentifier);
			this.locatedReplicas.add(locatedNode);
			// A repeated id keeps both entries in the list but only the last in the map.
			this.locatedReplicaMapping.put(locatedNode.getIdentifier(), locatedNode);
		}
	}


	@Override
	public List<Location> getLocations() {
		return locations.getLocations();
	}

	@Override
	public LocationIdentifier getLocationOf(NodeIdentifier node) {
		// Asks the locations configuration directly, so a node that received the fallback in the
		// constructor is reported here without it; getLocatedReplica carries the fallback.
		return locations.getLocationOf(node);
	}

	@Override
	public Location getLocation(LocationIdentifier location) {
		return locations.getLocation(location);
	}

	@Override
	public List<RemoteNodeIdentifier> getReplicas() {
		// Returns the hosts' own identifiers without location; getLocatedReplicas gives the
		// located ones.
		return hosts.getReplicas();
	}
	
	@Override
	public RemoteReplicaIdentifier getReplica(int id) {
		return hosts.getReplica(id);
	}

	@Override
	public List<LocatedNodeIdentifier> getLocatedReplicas() {
		return locatedReplicas;
	}
	
	@Override
	public LocatedNodeIdentifier getLocatedReplica(int id) {
		return locatedReplicaMapping.get(id);
	}
	
	@Override
	public HostsConfiguration getHostsConfiguration() {
		return hosts;
	}
}
