/*
 * Binds the abstract proxy group manager to the legacy remote view and identifier types, adding no
 * behaviour of its own.
 */
package jallavex.group.management;

import jallavex.configuration.FlexibleConfiguration;
import jallavex.group.RemoteGroupView;
import jallavex.group.storage.GroupViewStorage;
import jallavex.group.view.RemoteView;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

/**
 * Group manager for proxies of legacy replicated services.
 */
public class LegacyProxyGroupManager extends AbstractProxyGroupManager<RemoteGroupView, RemoteView, RemoteNodeIdentifier> implements ProxyRemoteGroupManager {

    public LegacyProxyGroupManager(final NodeIdentifier self, final FlexibleConfiguration configuration, final GroupViewStorage<RemoteGroupView, RemoteView, RemoteNodeIdentifier> storage) {
        // The own identifier, configuration and view storage go straight to the superclass
        // unchanged.
        super(self, configuration, storage);
    }

}
