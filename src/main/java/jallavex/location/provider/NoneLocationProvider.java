/*
 * Provider with no shared set of locations: it reports an empty set of available locations and
 * gives each node a new location built from that node's identifier number and name.
 */
package jallavex.location.provider;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.location.identity.NodeLocationIdentifier;

import java.util.HashSet;
import java.util.Set;

public class NoneLocationProvider implements LocationProvider {

    @Override
    public Set<LocationIdentifier> getAvailableLocations() {
        return new HashSet<>();
    }

    @Override
    public LocationIdentifier getLocation(NodeIdentifier identifier) {
        return new NodeLocationIdentifier(identifier.getIdentifier(), identifier.getName());
    }
}
