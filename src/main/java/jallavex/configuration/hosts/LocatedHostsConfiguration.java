/*
 * Combines location and host lookups so a replica can be fetched together with its location,
 * either by id or as a full list.
 */
package jallavex.configuration.hosts;

import jallavex.identity.LocatedNodeIdentifier;

import java.util.List;

public interface LocatedHostsConfiguration extends LocationsConfiguration, HostsConfiguration {

    public List<LocatedNodeIdentifier> getLocatedReplicas();

    public LocatedNodeIdentifier getLocatedReplica(int id);

    public HostsConfiguration getHostsConfiguration();

}
