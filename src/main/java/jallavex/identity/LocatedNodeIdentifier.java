/*
 * Remote node identifier that also reports where the node is located.
 */
package jallavex.identity;

import jallavex.location.identity.LocationIdentifier;

public interface LocatedNodeIdentifier extends RemoteNodeIdentifier {
	
	LocationIdentifier getLocation();

}
