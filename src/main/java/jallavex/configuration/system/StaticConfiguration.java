/*
 * Read-only view of the node identity, configuration directory and shutdown hook flag.
 */
package jallavex.configuration.system;

import jallavex.identity.NodeIdentifier;

public interface StaticConfiguration {

	String getConfigurationDirectory ();

	NodeIdentifier getIdentifier ();

	boolean isShutdownHookEnabled ();

}
