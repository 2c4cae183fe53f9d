/*
 * Builds a PlacementAverageLatencyCalculation for replica 0 from synthetic latencies and checks
 * getAverageLatency. It must be -1 when the client sent no requests. Otherwise it must be a
 * positive value that is the same whether estimateRequestDelay ran first or not. Four replicas get
 * latencies, but only replicas 0 to 2 are placed.
 */
package jallavex.location.placements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.identity.TextualLocationIdentifier;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Replicas 0 to 2 of four, led by replica 0, serve client 1001. */
class PlacementAverageLatencyCalculationTest {

	@Test
	void withoutClientRequestsThereIsNoAverage() {
		PlacementAverageLatencyCalculation calculation = calculation(0);

		calculation.estimateRequestDelay();
		assertEquals(-1, calculation.getAverageLatency());
	}

	@Test
	void theAverageIsEstimatedWhenFirstRead() {
		PlacementAverageLatencyCalculation estimated = calculation(4);
		estimated.estimateRequestDelay();

		// This fresh calculation is read without estimateRequestDelay, so reading must trigger the
		// estimate and give the same value.
		int average = calculation(4).getAverageLatency();
		assertTrue(average > 0);
		assertEquals(estimated.getAverageLatency(), average);
	}

	private static PlacementAverageLatencyCalculation calculation(int clientRequests) {
		NodeIdentifier client = NodeIdentifier.client(1001);
		NodeRequestCounts counts = new NodeRequestCounts();
		counts.countRequests(client, clientRequests);
		List<NodeIdentifier> replicas = new ArrayList<>();
		List<LocatedNode> placed = new ArrayList<>();
		for (int id = 0; id < 4; id++) {
			replicas.add(NodeIdentifier.replica(id));
			// Replica 3 is measured but gets no location in the placement.
			if (id < 3) {
				placed.add(new LocatedNode(NodeIdentifier.replica(id), new TextualLocationIdentifier("location" + id)));
			}
		}
		SystemLatencies latencies = new SystemLatencies(0, counts, replicas);
		for (NodeIdentifier source : replicas) {
			for (NodeIdentifier target : replicas) {
				// The latency between two replicas is 10 times the sum of their ids, e.g. 10
				// between 0 and 1 and 50 between 2 and 3, and 0 to itself.
				latencies.storeReplicaLatency(source, target, source.equals(target) ? 0 : 10 * (source.getIdentifier() + target.getIdentifier()));
			}
			// Each replica's latency to the client is 20 plus its id, so from 20 to 23.
			latencies.storeReplicaClientLatency(source, client, 20 + source.getIdentifier());
		}
		CoordinatedPlacement placement = new CoordinatedBijectivePlacement(new BijectivePlacement(placed), NodeIdentifier.replica(0));
		return new PlacementAverageLatencyCalculation(NodeIdentifier.replica(0), placement, latencies, 3, 2);
	}
}
