/*
 * Contract for the replicas of a system: the full list of remote replica identifiers and a lookup
 * by numeric id, serializable, with a default file name.
 */
package jallavex.configuration.hosts;

import jallavex.identity.RemoteNodeIdentifier;
import jallavex.identity.RemoteReplicaIdentifier;

import java.io.Serializable;
import java.util.List;

public interface HostsConfiguration
        extends Serializable {

    static final String DEFAULT_CONFIGURATION_FILE = "hosts.config";

    public List<RemoteNodeIdentifier> getReplicas();

    public RemoteReplicaIdentifier getReplica(int id);

}
