package jallavex.optimization.latencies.measuring;

/**
 * Determines when measurements should be initiated.
 */
public interface MonitoringInstructions {

    /**
     * Whether some measurement should start without instructions to do
     */
    boolean shouldMeasure();

}
