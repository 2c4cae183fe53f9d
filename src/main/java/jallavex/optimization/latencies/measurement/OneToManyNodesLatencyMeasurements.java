/*
 * Accumulates the latency measurements one source node takes to each target during one
 * optimization iteration, and reduces each target's list to a median or a mean, with the largest
 * reduced value as the maximum. Store calls reject null measurements and those whose iteration or
 * source differs. Accepted measurements are appended under a lock that both reductions also take.
 * getResult reports the mean reduction.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;
import jallavex.location.latencies.OneToManyNodeLatencies;

import com.google.common.math.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class OneToManyNodesLatencyMeasurements extends NodeLatencyMeasurement {

	private static final long serialVersionUID = 872381737391498527L;

	protected final Map<NodeIdentifier, List<NodeToNodeLatencyMeasurement>> nodeToNodeMeasurements = new HashMap<>();

	/**
	 * The lock is reentrant, so the no-argument reductions can hold it and call their list-taking
	 * versions, which lock it again.
	 */
	protected final ReentrantLock measurementsLock = new ReentrantLock();

	public OneToManyNodesLatencyMeasurements(NodeIdentifier source, int optimizationIteration) {
		super(source, optimizationIteration);
	}

	/**
	 * Each contained measurement goes through the single-measurement checks separately, so some
	 * may be stored while others are rejected.
	 */
	public void store(OneToManyNodesLatencyMeasurement measurements) {
		for (NodeToNodeLatencyMeasurement measurement : measurements.getLatencyMeasurements().values()) {
			store(measurement);
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<NodeIdentifier, List<NodeToNodeLatencyMeasurement>> getNodeToNodeMeasurements() {
		return nodeToNodeMeasurements;
	}

	public void store(NodeToNodeLatencyMeasurement measurement) {
		if (measurement == null) {
			logger.error("Client measurement in optimziation iteration {} is null!", optimizationIteration);
			return;
		}

		if (optimizationIteration != measurement.getOptimizationIteration()) {
			logger.warn("Optimization interval of measurement {} does not match own optimization interval {}.",
					measurement, optimizationIteration);
			return;
		}

		if (!source.equals(measurement.getSource())) {
			logger.warn("Cannot store measurement {}  not originationg from myself.", measurement);
			return;
		}

		measurementsLock.lock();
		try {
			// The first measurement to a target creates its list and later ones append to it, so
			// repeated values are kept.
			if (!nodeToNodeMeasurements.containsKey(measurement.getTarget()))
				nodeToNodeMeasurements.put(measurement.getTarget(), new ArrayList<>());

			nodeToNodeMeasurements.get(measurement.getTarget()).add(measurement);
		} finally {
			measurementsLock.unlock();
		}
	}

	public OneToManyNodeLatencies getMedianReduction() {
		measurementsLock.lock();
		try {
			return getMedianReduction(new ArrayList<>(nodeToNodeMeasurements.keySet()));
		} finally {
			measurementsLock.unlock();
		}
	}

	/**
	 * Targets without measurements map to -1, and max stays -1 if no target has any. Even counts
	 * average the two middle values with integer division: 10, 20, 30, 40 gives (20 + 30) / 2 =
	 * 25, while 10, 20, 30 gives 20.
	 */
	public OneToManyNodeLatencies getMedianReduction(List<? extends NodeIdentifier> targets) {
		Map<NodeIdentifier, Integer> latencies = new HashMap<>();
		int max = -1;

		measurementsLock.lock();
		try {
			for (NodeIdentifier target : targets) {
				int median = -1;

				if (nodeToNodeMeasurements.containsKey(target)) {
					// the median needs the durations in ascending order
					List<Integer> durations = nodeToNodeMeasurements.get(target).stream()
							.map(NodeToNodeRoundTripLatencyMeasurement::getDuration).sorted()
							.collect(Collectors.toList());
					int size = durations.size();
					if (size == 1) {
						median = durations.get(0);
					} else if (size >= 2) {
						int middle = size / 2;
						if (size % 2 == 0)
							median = (durations.get(middle - 1) + durations.get(middle)) / 2;
						else
							median = durations.get(middle);
					}

					if (median > max)
						max = median;
				}

				latencies.put(target, median);
			}

			return new OneToManyNodeLatencies(source, optimizationIteration, latencies, max);
		} finally {
			measurementsLock.unlock();
		}
	}

	public OneToManyNodeLatencies getMeanReduction() {
		measurementsLock.lock();
		try {
			return getMeanReduction(new ArrayList<>(nodeToNodeMeasurements.keySet()));
		} finally {
			measurementsLock.unlock();
		}
	}

	/**
	 * As in the median reduction, a target with no list or an empty list maps to -1, and max stays
	 * -1 when no target has data.
	 */
	public OneToManyNodeLatencies getMeanReduction(List<? extends NodeIdentifier> targets) {
		Map<NodeIdentifier, Integer> latencies = new HashMap<>();
		int max = -1;

		measurementsLock.lock();
		try {
			for (NodeIdentifier target : targets) {
				int mean = -1;

				if (nodeToNodeMeasurements.containsKey(target)) {
					if (nodeToNodeMeasurements.get(target).size() > 0) {
						double meanDouble = Stats
								.of(nodeToNodeMeasurements.get(target).stream().mapToInt(
										NodeToNodeRoundTripLatencyMeasurement::getDuration))
								.mean();
						// The cast truncates, so 12.8 becomes 12, but a positive mean below 1,
						// such as 0.4, is raised to 1 so it is not reported as 0; a mean of
						// exactly 0 stays 0.
						mean = (int) meanDouble;
						if (mean == 0 && meanDouble > 0.0)
							mean = 1;

						if (mean > max)
							max = mean;
					}

					// This debug line also runs for an empty list, where it reports -1.
					logger.debug("Calculated mean {} by reducing {} measurements to target {}.", mean,
							nodeToNodeMeasurements.get(target).size(), target);
				}

				latencies.put(target, mean);
			}

			return new OneToManyNodeLatencies(source, optimizationIteration, latencies, max);
		} finally {
			measurementsLock.unlock();
		}
	}

	public List<NodeIdentifier> getTargets() {
		return new ArrayList<>(nodeToNodeMeasurements.keySet());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(
				String.format("%s (%s, %d)", this.getClass().getSimpleName(), source.getName(), optimizationIteration));

		// Targets with an empty list are skipped, and each remaining target shows all its
		// durations separated by commas.
		if (nodeToNodeMeasurements.size() > 0) {
			String separator = "";
			sb.append(" measuredLatencies=[");
			for (NodeIdentifier target : nodeToNodeMeasurements.keySet()) {
				if (nodeToNodeMeasurements.get(target).size() > 0) {
					String measurements = nodeToNodeMeasurements.get(target).stream()
							.mapToInt(NodeToNodeRoundTripLatencyMeasurement::getDuration).mapToObj(String::valueOf)
							.collect(Collectors.joining(","));
					sb.append(String.format("%s(%s, %s)", separator, target.getName(), measurements));
					separator = ", ";
				}
			}

			sb.append("]");
		}

		return sb.toString();
	}

	/**
	 * Delegates to the mean reduction over all stored targets, which takes the lock itself.
	 */
	@Override
	public OneToManyNodeLatencies getResult() {
		return getMeanReduction();
	}
}
