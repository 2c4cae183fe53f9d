package jallavex.location.measurements;

/**
 * Interface for a manager of measurements handling various data elements on different abstractions.
 * 
 */
public interface MeasurementManager {

}
