/*
 * Names exactly one seeder, either given directly or drawn at random from the processes other than
 * self. sendWithData is true only for that node, and getSeeders returns it as a one-element list.
 */
package jallavex.state.transfer;

import jallavex.identity.NodeIdentifier;

import java.util.Arrays;
import java.util.List;

/**
 * Selects a single replica from a list of replicas to attach the service's state data to its response.
 */
public class SingleSeeder implements SeedingStrategy {

	private static final long serialVersionUID = 652904278479204387L;
	private final NodeIdentifier seeder;

	public SingleSeeder(NodeIdentifier seeder) {
		this.seeder = seeder;
	}

	public SingleSeeder(List<? extends NodeIdentifier> processes, NodeIdentifier self) {
		// The pick is random, so two instances built from the same list may choose different
		// seeders.
		this.seeder = ReplicaSelector.selectReplicaExceptSelf(processes, self);
	}

	@Override
	public boolean sendWithData(NodeIdentifier node) {
		// Decided by NodeIdentifier equality; a null node throws NullPointerException.
		return node.equals(seeder);
	}

	@Override
	public List<NodeIdentifier> getSeeders() {
		return Arrays.asList(seeder);
	}

	public NodeIdentifier getSeeder() {
		return seeder;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [seeder=" + seeder.getName() + "]";
	}

}
