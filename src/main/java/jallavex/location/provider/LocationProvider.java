/*
 * Contract for listing every location a provider knows and for giving a node's location.
 */
package jallavex.location.provider;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import java.util.Set;

public interface LocationProvider {

    Set<LocationIdentifier> getAvailableLocations();

    LocationIdentifier getLocation(NodeIdentifier identifier);
}
