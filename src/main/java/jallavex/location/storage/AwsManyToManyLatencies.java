/*
 * Many-to-many latency set over all AWS regions, assembled from the per-source objects in
 * AwsOneToManyLatencies.ALL_LATENCIES.
 */
package jallavex.location.storage;

import jallavex.location.latencies.DefaultManyToManyLatencies;

import java.util.List;

public class AwsManyToManyLatencies extends DefaultManyToManyLatencies {
    private static final long serialVersionUID = 5080462149419463583L;

    public AwsManyToManyLatencies() {
        super((List) AwsOneToManyLatencies.ALL_LATENCIES);
    }

}
