package jallavex.tom.flex.sender;

import jallavex.optimization.latencies.measurement.OneToManyNodesLatencyMeasurement;

/**
 * Service proxy that uses the Flexible Byzantine Fault Tolerance model. Extend this interface for optimized service proxies.
 */
public interface FlexibleServiceProxy extends AsynchronousTotalOrderMulticastSender, SynchronousTotalOrderMulticastSender {

    /**
     * Activates the measurement of latencies.
     */
    public void sendLatencies(OneToManyNodesLatencyMeasurement oneToManyMeasurement, int warmup, int rounds, ServiceRequestCompletionListener completionListener);

    /**
     * Sends regular application heartbeats.
     */
    void startHeartbeat();

    /**
     * Stops any previously started application heartbeats.
     */
    void stopHeartbeat();

}
