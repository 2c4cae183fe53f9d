package jallavex.group.management;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;

/**
 * {@linkplain GroupManager} for optimizing replicas.
 */
public interface ReplicaReconfigurableGroupManager extends GenericReplicaGroupManager<ReconfigurableStandbyGroupView, LocatedView, LocatedNodeIdentifier> {}
