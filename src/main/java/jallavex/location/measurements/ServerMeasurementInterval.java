package jallavex.location.measurements;

/**
 * Part of a measurement interval which can be extended by measuring server data.
 *
 */
public interface ServerMeasurementInterval {

}
