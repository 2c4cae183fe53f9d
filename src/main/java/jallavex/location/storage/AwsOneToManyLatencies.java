/*
 * Latencies from one source region to every AWS location, taken as that source's row of
 * AwsLocationProvider.LATENCIES.
 */
package jallavex.location.storage;

import jallavex.location.identity.LocationIdentifier;
import jallavex.location.latencies.DefaultOneToManyLatencies;
import jallavex.location.provider.AwsLocationProvider;

import java.util.ArrayList;
import java.util.List;

public class AwsOneToManyLatencies extends DefaultOneToManyLatencies {

    /**
     * Holds one instance per location in LOCATIONS order, filled once when the class loads.
     */
    public static final List<AwsOneToManyLatencies> ALL_LATENCIES = new ArrayList<>();
    static {
        for (LocationIdentifier source : AwsLocationProvider.LOCATIONS) {
            ALL_LATENCIES.add(new AwsOneToManyLatencies(source));
        }
    }
    private static final long serialVersionUID = 5080462149419463583L;

    public AwsOneToManyLatencies(LocationIdentifier source) {
        // A source missing from LOCATION_INDEX_MAPPING makes get return null, and unboxing that
        // null throws NullPointerException.
        super(source, AwsLocationProvider.LOCATIONS, AwsLocationProvider.LATENCIES[AwsLocationProvider.LOCATION_INDEX_MAPPING.get(source)]);
    }
}
