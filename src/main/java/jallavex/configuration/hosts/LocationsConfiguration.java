/*
 * Contract for location lookups: all known locations, the location a node belongs to, and a
 * location by identifier. DefaultLocationsConfiguration returns null for unknown entries.
 */
package jallavex.configuration.hosts;

import jallavex.identity.NodeIdentifier;
import jallavex.location.Location;
import jallavex.location.identity.LocationIdentifier;

import java.io.Serializable;
import java.util.List;

public interface LocationsConfiguration extends Serializable {

    static final String DEFAULT_CONFIGURATION_FILE = "locations.config";

    public List<Location> getLocations();

    public LocationIdentifier getLocationOf(NodeIdentifier node);

    public Location getLocation(LocationIdentifier location);

}
