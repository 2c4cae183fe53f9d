package jallavex.location.measurements;

/**
 * Basic abstract implementation of a sliding window measurement interval.
 * <p>
 * This implementation simply stores the provided information which can then
 * be accessed.
 * </p>
 *
 */
public class AbstractSlidingWindow implements MeasurementInterval {

	private static final long serialVersionUID = -8561908001123767340L;

	/**
	 * All fields except length are mutable so a subclass can shift the window forward. The length
	 * stays fixed for the window's lifetime.
	 */
	protected int index;
	protected final int length;
	protected int startConsensusInstance;
	protected int endConsensusInstance;
	protected long startRealTime;

	/**
	 * Creates a new instance with the provided data and records the current
	 * time as the start time.
	 * 
	 * @param index
	 *            the sequential measurement interval index
	 * @param length
	 *            the length of the measurement interval in consensus
	 *            instances
	 * @param startConsensusInstance
	 *            the first consensus instance in the interval
	 * @throws IllegalArgumentException
	 *             if any parameter value is illegal
	 */
	public AbstractSlidingWindow(int index, int length,
			int startConsensusInstance) {
		if (index < 0) {
			throw new IllegalArgumentException("Index must be positive!");
		} else if (length < 0) {
			throw new IllegalArgumentException("Length must be positive!");
		} else if (startConsensusInstance < 0) {
			throw new IllegalArgumentException(
					"Start consensus must be positive!");
		}
		this.index = index;
		this.length = length;
		this.startConsensusInstance = startConsensusInstance;
		// The end is inclusive, as in the fixed interval. For example, start 0 and length 100
		// cover instances 0 to 99.
		this.endConsensusInstance = startConsensusInstance + length - 1;
		this.startRealTime = System.currentTimeMillis();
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

	/**
	 * A sliding window never ends, so this always reports -1.
	 */
	@Override
	public long getEndRealTime() {
		return -1;
	}

	/**
	 * Identity depends only on the index. Shifting the bounds keeps equality unchanged, but
	 * changing the index while the window is in a hash collection would lose it.
	 */
	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof AbstractSlidingWindow)) {
			return false;
		}

		AbstractSlidingWindow other = (AbstractSlidingWindow) o;
		return other.index == this.index;
	}

}
