package jallavex.group.management;

import jallavex.group.RemoteGroupView;
import jallavex.group.view.RemoteView;
import jallavex.identity.RemoteNodeIdentifier;

/**
 * {@linkplain GroupManager} for proxies of legacy replicated services.
 */
public interface ProxyRemoteGroupManager extends GroupManager<RemoteGroupView, RemoteView, RemoteNodeIdentifier> {}
