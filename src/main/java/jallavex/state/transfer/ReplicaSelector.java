/*
 * Picks replicas uniformly at random from a list using one shared Random instance.
 */
package jallavex.state.transfer;

import jallavex.identity.NodeIdentifier;

import java.util.List;
import java.util.Random;

public class ReplicaSelector {

	private static final Random random = new Random();

	public static NodeIdentifier selectReplica(List<? extends NodeIdentifier> replicas) {
		// A null or empty list throws instead of returning a node.
		if (replicas == null || replicas.size() <= 0) {
			throw new IllegalArgumentException("Can't select replica from empty list!");
		}
		return replicas.get(random.nextInt(replicas.size()));
	}

	public static NodeIdentifier selectReplicaExceptSelf(List<? extends NodeIdentifier> replicas, NodeIdentifier self) {
		NodeIdentifier result = selectReplica(replicas);
		// Redraws until the pick differs from self, so the list must hold at least one other node
		// or this loop never ends.
		while (result.equals(self)) {
			result = selectReplica(replicas);
		}

		return result;
	}

}
