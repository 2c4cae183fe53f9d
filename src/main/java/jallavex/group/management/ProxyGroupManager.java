/*
 * Routes client-side messages for proxies of optimizing replicated services by choosing, per
 * request type, a node set of the current view, and can load a preconfigured client list. Ordered,
 * optimization, latency and warmup traffic goes to all nodes, unordered requests go to the view's
 * plain node set, and view requests go to available nodes. Replies and reconfiguration traffic are
 * refused with an unchecked exception.
 */
package jallavex.group.management;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.configuration.hosts.ClientsConfiguration;
import jallavex.configuration.hosts.DefaultClientsConfiguration;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.storage.GroupViewStorage;
import jallavex.group.storage.LocatedGroupViewStorage;
import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.nio.file.Paths;
import java.util.List;

/**
 * Group manager for optimizing proxies of replicated services.
 */
public class ProxyGroupManager extends AbstractProxyGroupManager<ReconfigurableStandbyGroupView, LocatedView, LocatedNodeIdentifier> implements ProxyOptimizableGroupManager {

    /**
     * Null when the communication configuration's setLocalSocketAddress() returns false, so
     * callers of getClientsConfiguration must handle a null result.
     */
    protected final ClientsConfiguration clientsConfiguration;

    public ProxyGroupManager(final NodeIdentifier self, final FlexibleConfiguration configuration, final GroupViewStorage<ReconfigurableStandbyGroupView, LocatedView, LocatedNodeIdentifier> storage) {
        super(self, configuration, storage);
        if (configuration.getCommunicationConfiguration().setLocalSocketAddress()) {
            // The client list is read from the static configuration's configuration directory only
            // in this branch.
            this.clientsConfiguration = new DefaultClientsConfiguration(self, Paths.get(configuration.getStaticConfiguration().getConfigurationDirectory()));
            logger.debug("Starting proxy group manager with {} preconfigured clients. {}", clientsConfiguration.getClients().size(), clientsConfiguration.getClients());
        } else {
            this.clientsConfiguration = null;
        }
    }

    public ProxyGroupManager(final FlexibleConfiguration configuration) {
        // Uses the identifier from the static configuration as self and builds a located view
        // storage from the located hosts configuration.
        this(configuration.getStaticConfiguration().getIdentifier(), configuration,
                new LocatedGroupViewStorage(configuration, configuration.getLocatedHostsConfiguration()));
    }

    @Override
    public List<LocatedNodeIdentifier> getReceiverList(final TOMMessage message) {
        switch (message.getReqType()) {
            case ORDERED_REQUEST:
                return currentView.getAllNodes();
            case UNORDERED_REQUEST:
            case UNORDERED_HASHED_REQUEST:
                // Unordered requests go to getNodes(), a different set from the getAllNodes() used
                // for ordered requests above.
                return currentView.getNodes();
            case REPLY:
                logger.error("Getting receivers for replies is not possible: {}", message);
                throw new UncheckedJallaVexException("Determing message receivers failed!");
            case OPTIMIZATION:
            case CLIENT_LATENCIES:
            case WARMUP:
                return currentView.getAllNodes();
            case VIEW_REQUEST:
                return currentView.getAvailableNodes();
            case RECONFIG:
            case ASK_STATUS:
            case STATUS_REPLY:
                logger.error("Sending reconfiguration messages is not possible: {}", message);
                throw new UncheckedJallaVexException("Determing message receivers failed!");
            // Any request type not listed above is logged and rejected with an unchecked exception
            // rather than being sent nowhere.
            default:
                logger.error("Could not determine receiver for message: {}", message);
                throw new UncheckedJallaVexException("Determing message receivers failed!");
        }
    }

    public ClientsConfiguration getClientsConfiguration() {
        return clientsConfiguration;
    }

}
