/*
 * Exposes integer settings for the server measurement, transfer and reconfiguration interval
 * lengths and the server measurement frequency.
 */
package jallavex.location.measurements;

public interface MeasurementConfiguration {
	
	public int getServerMeasurementIntervalLength();
	
	public int getServerMeasurementFrequency();
	
	public int getTransferIntervalLength();
	
	public int getReconfigurationIntervalLength();
}
