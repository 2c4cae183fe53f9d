/*
 * Keeps running per-location request totals over the latest length consensus instances by holding
 * a ring of per-instance backlogs. Counting for the next instance first closes the current one:
 * the pointer advances, the backlog found in that slot is subtracted from the totals, and a fresh
 * backlog takes its place. Requests for any other instance are only logged. Once the current
 * instance reaches the end, start and end slide forward by one with every further instance.
 */
package jallavex.location.measurements;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of a sliding window measurement interval.
 * <p>
 * Per consensus instance measurements are taken. For the client these include
 * counts of client requests per location.
 * </p>
 *
 */
public class SlidingClientWindow extends AbstractSlidingWindow
		implements ClientMeasurementInterval {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected static final int DEBUG_OUTPUT_FREQUENCY = 1000;

	private static final long serialVersionUID = 7453138101592731341L;

	protected int currentConsensusInstance;
	protected int pointer;
	/**
	 * Holds the sums across the whole window, while currentBacklog holds only the current instance
	 * and is the same object stored at backlogs[pointer].
	 */
	protected final ClientRequestCounts clientRequestCounts;
	protected ClientRequestCounts currentBacklog;
	protected final ClientRequestCounts[] backlogs;
	protected final transient int debugOutputFrequency;

	public SlidingClientWindow(int index, int length,
			int startConsensusInstance) {
		this(index, length, startConsensusInstance, DEBUG_OUTPUT_FREQUENCY);
	}

	public SlidingClientWindow(int index, int length, int startConsensusInstance,
			int debugOutputFrequency) {
		super(index, length, startConsensusInstance);
		currentConsensusInstance = startConsensusInstance;
		pointer = 0;
		clientRequestCounts = new MappedClientRequestCounts();
		currentBacklog = new MappedClientRequestCounts();
		backlogs = new ClientRequestCounts[length];
		// the first instance's backlog must be revocable once the window wraps around
		if (length > 0) {
			backlogs[pointer] = currentBacklog;
		}
		this.debugOutputFrequency = debugOutputFrequency;
	}

	@Override
	public int getCurrentConsensusIndex() {
		return currentConsensusInstance;
	}

	@Override
	public void countRequest(int consensusIndex, int clientIdentifier) {
		this.countRequests(consensusIndex, clientIdentifier, 1);
	}

	@Override
	public void countRequests(int consensusIndex, int clientIdentifier, int count) {
		// Only an index exactly one past the current instance advances the window; skipping
		// further ahead or going back ends in the warning, so instances must arrive in order
		// without gaps.
		if (consensusIndex == this.getCurrentConsensusIndex() + 1) {
			this.finishCurrentConsensus();
		}
		if (consensusIndex == this.getCurrentConsensusIndex()) {
			clientRequestCounts.countRequests(clientIdentifier, count);
			currentBacklog.countRequests(clientIdentifier, count);
		} else {
			logger.warn(
					"Can't count {} request(s) of client {} for consensus instance {}, as i'm on consensus instance {}!",
					count, clientIdentifier, consensusIndex, this.getCurrentConsensusIndex());
		}

	}

	protected void finishCurrentConsensus() {
		// Logs before moving, so the summary shows the instance being closed.
		// The transient frequency reads as zero after deserialization, so the default is used then.
		int frequency = debugOutputFrequency > 0 ? debugOutputFrequency : DEBUG_OUTPUT_FREQUENCY;
		// The pointer never exceeds length minus one, so with the default frequency of 1000 and a
		// length of 500 this logs only when pointer is 0.
		if (logger.isDebugEnabled() && (pointer % frequency == 0 || pointer == 0)) {
			logger.debug(debug());
		}
		moveWindow();
	}

	protected void moveWindow() {
		// With length 3 and start 0, counting instances 1 and 2 fills slots 1 and 2; at instance 3
		// the window becomes 1 to 3, the pointer wraps to slot 0, and instance 0's counts are
		// revoked.
		if (currentConsensusInstance == endConsensusInstance) {
			startConsensusInstance++;
			endConsensusInstance++;
		}
		// The window can move only with a positive length, since the pointer wraps modulo length.
		pointer = (pointer + 1) % length;
		if (this.backlogs[pointer] != null) {
			// Revoking also drops any location whose total falls to zero, so the totals keep only
			// locations seen within the window.
			this.clientRequestCounts.revoke(this.backlogs[pointer]);
		}
		currentBacklog = new MappedClientRequestCounts();
		backlogs[pointer] = currentBacklog;
		currentConsensusInstance++;
	}

	protected String debug() {
		StringBuilder sb = new StringBuilder("");
		sb.append(String.format(
				"MeasurementInterval#%d Consensus[%d::%d(%d)::%d, %d] Time[%s::%s::%s]",
				this.index, this.startConsensusInstance, this.getCurrentConsensusIndex(),
				this.pointer, this.endConsensusInstance, this.length,
				String.format("%1$tH:%1$tM:%1$tS.%1$tL", this.startRealTime),
				String.format("%1$tH:%1$tM:%1$tS.%1$tL", System.currentTimeMillis()),
				String.format("%1$tH:%1$tM:%1$tS.%1$tL", -1L)));
		String separator = "";
		sb.append("[");
		for (LocationRequestCount count : this.getRequestCounts()) {
			sb.append(separator);
			sb.append(String.format("(%s: %d)", count.getLocationIdentifier().toString(),
					count.getRequestsCount()));
			separator = ", ";
		}
		sb.append("]");
		return sb.toString();
	}

	public List<LocationRequestCount> getRequestCounts() {
		// A new list is returned, so later counting does not change its membership, but the count
		// objects in it are shared and keep changing.
		return new ArrayList<LocationRequestCount>(clientRequestCounts.getCounts());
	}
}
