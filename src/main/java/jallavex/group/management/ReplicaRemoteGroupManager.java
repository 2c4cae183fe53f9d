package jallavex.group.management;

import jallavex.group.RemoteGroupView;
import jallavex.group.view.RemoteView;
import jallavex.identity.RemoteNodeIdentifier;

/**
 * {@linkplain GroupManager} for replicas of legacy replicated services.
 */
public interface ReplicaRemoteGroupManager extends GenericReplicaGroupManager<RemoteGroupView, RemoteView, RemoteNodeIdentifier> {}
