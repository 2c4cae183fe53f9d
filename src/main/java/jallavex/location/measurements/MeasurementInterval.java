package jallavex.location.measurements;

import java.io.Serializable;

/**
 * Interface for an interval during which measurements will be taken on either
 * the client or the server.
 * 
 * <p>
 * A measurement interval is defined over a number of consensus instances. In
 * addition to the number of consensus instances, the real system time is also
 * available.
 * </p>
 *
 */
public interface MeasurementInterval extends Serializable {

	/**
	 * Gets the sequential number of this interval.
	 * 
	 * @return the sequential index of this interval
	 */
	public int getIndex();

	/**
	 * Gets the length of the interval in consensus instances.
	 * 
	 * @return the length of the interval in consensus instances
	 */
	public int getIntervalLength();

	/**
	 * Gets the index of the first consensus instance in the interval.
	 * 
	 * @return the index of the first consensus instance in the interval
	 */
	public int getStartConsensusInstance();

	/**
	 * Gets the index of the last consensus instance in the interval.
	 * 
	 * @return the index of the last consensus instance in the interval
	 */
	public int getEndConsensusInstance();

	/**
	 * Gets the system time at the beginning of this interval.
	 * 
	 * <p>
	 * The system time will be equivalent to {@code System.currentTimeMillis()}
	 * at the creation time of this instance.
	 * 
	 * @return the system time at the beginning of this interval
	 */
	public long getStartRealTime();

	/**
	 * Gets the system time at the end of this interval.
	 * 
	 * <p>
	 * The system time will be left undefined until the method returns a value
	 * larger than {@code -1}.
	 * 
	 * @return the system time at the end of this interval or {@code -1} if
	 *         the interval has not ended yet
	 */
	public long getEndRealTime();
}
