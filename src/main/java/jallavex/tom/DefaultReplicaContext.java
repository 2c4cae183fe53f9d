/*
 * Bundles a replica's server communication system and view controller behind ReplicaContext. Both
 * are fixed at construction, and the static configuration is not stored but fetched from the view
 * controller.
 */
package jallavex.tom;

import jallavex.communication.ServerCommunicationSystem;
import jallavex.reconfiguration.ServerViewController;
import jallavex.reconfiguration.util.TOMConfiguration;

public class DefaultReplicaContext implements ReplicaContext {

    protected final ServerCommunicationSystem serverCommunication;
    protected final ServerViewController viewController;

    public DefaultReplicaContext(ServerCommunicationSystem serverCommunication,
                                 ServerViewController viewController) {
        this.serverCommunication = serverCommunication;
        this.viewController = viewController;
    }


    @Override
    public ServerViewController getViewController() {
        return viewController;
    }

    @Override
    public TOMConfiguration getStaticConfiguration() {
        // Delegates on every call, so it reflects whatever static configuration the view
        // controller holds at that moment.
        return viewController.getStaticConf();
    }

    @Override
    public ServerCommunicationSystem getServerCommunicationSystem() {
        return serverCommunication;
    }

}
