package jallavex.location.measurements;

/**
 * Basic abstract implementation of a measurement interval.
 * 
 * <p>
 * This implementation simply stores the provided information which can then be accessed.
 * </p>
 * 
 * @see MeasurementInterval
 * 
 */
public class AbstractMeasurementInterval implements MeasurementInterval {

	private static final long serialVersionUID = -8561908001123767540L;

	protected final int index;
	protected final int length;
	protected final int startConsensusInstance;
	protected final int endConsensusInstance;
	protected final long startRealTime;
	protected long endRealTime;

	/**
	 * Creates a new instance with the provided data and records the current time as the start time.
	 * 
	 * @param index
	 *            the sequential measurement interval index
	 * @param length
	 *            the length of the measurement interval in consensus instances
	 * @param startConsensusInstance
	 *            the first consensus instance in the interval
	 * @throws IllegalArgumentException
	 *             if any parameter value is illegal
	 */
	public AbstractMeasurementInterval(int index, int length, int startConsensusInstance) {
		// Zero is accepted for every parameter. Only negative values are rejected.
		if (index < 0) {
			throw new IllegalArgumentException("Index must be positive!");
		} else if (length < 0) {
			throw new IllegalArgumentException("Length must be positive!");
		} else if (startConsensusInstance < 0) {
			throw new IllegalArgumentException("Start consensus must be positive!");
		}
		this.index = index;
		this.length = length;
		this.startConsensusInstance = startConsensusInstance;
		// The end instance is inclusive. For example, start 10 and length 5 give instances 10 to
		// 14. A length of 0 gives an end one below the start.
		this.endConsensusInstance = startConsensusInstance + length - 1;
		this.startRealTime = System.currentTimeMillis();
		// -1 marks an interval that has not ended. This class never assigns it again after
		// construction.
		this.endRealTime = -1;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public int getIntervalLength() {
		return length;
	}

	@Override
	public int getStartConsensusInstance() {
		return startConsensusInstance;
	}

	@Override
	public int getEndConsensusInstance() {
		return endConsensusInstance;
	}

	@Override
	public long getStartRealTime() {
		return startRealTime;
	}

	@Override
	public long getEndRealTime() {
		return endRealTime;
	}

	/**
	 * Hash and equality use only the index. Two intervals with the same index but different bounds
	 * or times are equal.
	 */
	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof AbstractMeasurementInterval)) {
			return false;
		}

		AbstractMeasurementInterval other = (AbstractMeasurementInterval) o;
		return other.index == this.index;
	}

}
