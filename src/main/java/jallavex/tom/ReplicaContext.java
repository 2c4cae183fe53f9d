/*
 * Gives components of a replica access to its view controller, static configuration and server
 * communication system.
 */
package jallavex.tom;

import jallavex.communication.ServerCommunicationSystem;
import jallavex.reconfiguration.ServerViewController;
import jallavex.reconfiguration.util.TOMConfiguration;

public interface ReplicaContext {

    ServerViewController getViewController();

    TOMConfiguration getStaticConfiguration();

    ServerCommunicationSystem getServerCommunicationSystem();

}
