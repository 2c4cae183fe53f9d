/*
 * Collects at most one node-to-node latency measurement per target for one source node and
 * optimization iteration, and turns them into a latency map with its maximum. getBytes and
 * fromBytes convert the source, the iteration and the measurement map to and from Java
 * serialization bytes, reading the three values in the order they were written. The reading side
 * filters which classes it accepts. The measurement map is shared with callers, because its
 * accessor hands it out directly.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.consensus.ConsensusData;
import jallavex.identity.NodeIdentifier;
import jallavex.location.latencies.OneToManyNodeLatencies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneToManyNodesLatencyMeasurement extends NodeLatencyMeasurement {

	private static final long serialVersionUID = 7420698830588365041L;

	protected final Map<NodeIdentifier, NodeToNodeLatencyMeasurement> measurements;

	public OneToManyNodesLatencyMeasurement(NodeIdentifier source, int optimizationInterval) {
		super(source, optimizationInterval);
		measurements = new HashMap<>();
	}

	/**
	 * Keyed by target, so a later measurement to the same target replaces the earlier one.
	 */
	public void store(NodeToNodeLatencyMeasurement measurement) {
		measurements.put(measurement.getTarget(), measurement);
	}
	
	public List<NodeIdentifier> getTargets() {
		return new ArrayList<>(measurements.keySet());
	}

	/**
	 * Keeps the given map itself as its store, so changes made through either reference act on the
	 * same map.
	 */
	public OneToManyNodesLatencyMeasurement(NodeIdentifier source, int optimizationInterval, Map<NodeIdentifier, NodeToNodeLatencyMeasurement> latencies) {
		super(source, optimizationInterval);
		this.measurements = latencies;
	}

	@Override
	public NodeIdentifier getSource() {
		return source;
	}

	public Map<NodeIdentifier, NodeToNodeLatencyMeasurement> getLatencyMeasurements() {
		return measurements;
	}
	
	public List<NodeToNodeLatencyMeasurement> getLatencyMeasurementList() {
		return new ArrayList<>(measurements.values());
	}
	
	public NodeToNodeLatencyMeasurement getLatencyMeasurement(NodeIdentifier target) {
		return measurements.get(target);
	}
	
	public int getNumberOfTargets() {
		return measurements.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format("%s (%s, %d)", this.getClass().getSimpleName(), source.getName(), optimizationIteration));
		
		if (measurements.size() > 0) {
			String separator = "";
			sb.append(" measuredLatencies=[");
			for (NodeToNodeLatencyMeasurement result : measurements.values()) {
				sb.append(String.format("%s(%s, %dms)", separator, result.getTarget().getName(), result.getDuration()));
				separator = ", ";
			}

			sb.append("]");
		}
		
		return sb.toString();
	}
	
	public static OneToManyNodesLatencyMeasurement fromBytes(byte[] bytes) {
		try (
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bis))
        {
			// The filter is set before the first read, so each class met in the stream, including
			// the map's contents, is checked.
			ois.setObjectInputFilter(OneToManyNodesLatencyMeasurement::checkMeasurementClass);
			// Arguments are evaluated left to right, which matches the write order in getBytes:
			// source, the iteration int, then the measurement map.
			return new OneToManyNodesLatencyMeasurement((NodeIdentifier) ois.readObject(), ois.readInt(), (Map<NodeIdentifier, NodeToNodeLatencyMeasurement>) ois.readObject());
		} catch (IOException | ClassNotFoundException cause) {
			LoggerFactory.getLogger(ConsensusData.class).error("Could not deserialize consensus state!", cause);
			// Callers receive null when the bytes cannot be read back.
			return null;
		}
       
	}

	/**
	 * Returns UNDECIDED when no class is involved and unwraps array types to their element type.
	 * It allows primitives, Logger types and classes under the jallavex, java.lang and java.util
	 * packages, and rejects any other class; the rejection fails the read with an IOException that
	 * ends in fromBytes' catch.
	 */
	private static ObjectInputFilter.Status checkMeasurementClass(ObjectInputFilter.FilterInfo info) {
		Class<?> clazz = info.serialClass();
		if (clazz == null)
			return ObjectInputFilter.Status.UNDECIDED;
		while (clazz.isArray())
			clazz = clazz.getComponentType();
		if (clazz.isPrimitive() || Logger.class.isAssignableFrom(clazz))
			return ObjectInputFilter.Status.ALLOWED;
		String name = clazz.getName();
		if (name.startsWith("jallavex.") || name.startsWith("java.lang.") || name.startsWith("java.util."))
			return ObjectInputFilter.Status.ALLOWED;
		return ObjectInputFilter.Status.REJECTED;
	}

	public byte[] getBytes() {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
	             ObjectOutputStream out = new ObjectOutputStream(bos))
	        {
	           out.writeObject(source);
	           out.writeInt(optimizationIteration);
	           out.writeObject(measurements);   
	           out.flush();
	           bos.flush();
	           return bos.toByteArray();
	        } catch (IOException cause) {
				logger.error("Could not serialize measurements!", cause);
				// An empty array, not null, signals a serialization failure.
				return new byte[0]; 
			}
	}

	@Override
	public OneToManyNodeLatencies getResult() {
		Map<NodeIdentifier, Integer> latencies = new HashMap<>();
		// Starting from -1, the maximum stays -1 when there are no targets; latencies of 12 and 30
		// give 30.
		int max = -1;
		for (NodeIdentifier target : measurements.keySet()) {
			int latency = measurements.get(target).getResult();
			latencies.put(target, latency);
			if (latency > max)
				max = latency;
		}
		
		return new OneToManyNodeLatencies(source, optimizationIteration, latencies, max);
	}
}
