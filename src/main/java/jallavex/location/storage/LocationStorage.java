/*
 * Serializable location provider that also answers latency queries between locations and exposes
 * an underlying LocationProvider through getProvider.
 */
package jallavex.location.storage;

import jallavex.location.identity.LocationIdentifier;
import jallavex.location.provider.LocationProvider;

import java.io.Serializable;

public interface LocationStorage extends Serializable, LocationProvider {

    int getLatency(LocationIdentifier source, LocationIdentifier destination);

    boolean hasLatency(LocationIdentifier source, LocationIdentifier... destinations);

    LocationProvider getProvider();
}
