package jallavex.location.measurements;

/**
 * Interface for an interface which can be adapated from a sliding window
 * interval in order to create finalized measurement intervals.
 * 
 * <p>
 * The basic idea with a sliding window is to define intervals over a number of
 * elements but continue to measure, effectively moving one element at a time.
 * 
 *
 */
public interface SlidingWindow {

	/**
	 * Moves the window one element further.
	 */
	public abstract void moveWindow();

	/**
	 * Freezes the current window in a finalized interval and returns an
	 * instance representing the previous window.
	 * <p>
	 * This method will stop the window and retrieve the data collected so far
	 * and materialize it as an independent measurement interval instance.
	 * 
	 * @return a reference to the previous generation of this window transformed
	 *         to a measurement interval
	 */
	public abstract MeasurementInterval finalizeInterval();

}
