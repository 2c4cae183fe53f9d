package jallavex.state.transfer;

import jallavex.identity.NodeIdentifier;
import jallavex.state.StateData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accepts the data transfer once all seeders have sent data and enough replicas' proofs match the
 * first seeder's data.
 */
public class SingleSeederDataTransfer extends AbstractDataTransfer {

	protected final Map<NodeIdentifier, StateData> seederStatesByNode;
	protected final Map<NodeIdentifier, StateData> verifierStatesByNode;

	public SingleSeederDataTransfer(NodeIdentifier self, List<? extends NodeIdentifier> nodes, int requiredQuorumSize) {
		super(self, new SingleSeeder(nodes, self), requiredQuorumSize);
		this.seederStatesByNode = new HashMap<NodeIdentifier, StateData>();
		this.verifierStatesByNode = new HashMap<NodeIdentifier, StateData>();
	}
	
	public SingleSeederDataTransfer(NodeIdentifier self, NodeIdentifier seeder, int requiredQuorumSize) {
		super(self, new SingleSeeder(seeder), requiredQuorumSize);
		this.seederStatesByNode = new HashMap<NodeIdentifier, StateData>();
		this.verifierStatesByNode = new HashMap<NodeIdentifier, StateData>();
	}

	@Override
	public boolean addStateData(NodeIdentifier node, StateData data) {
		// Membership in the seeder list decides the map. A repeated report from a node replaces
		// its earlier data, yet receivedStates still grows for verifiers.
		if (seeding.getSeeders().contains(node)) {
			seederStatesByNode.put(node, data);
		} else {
			verifierStatesByNode.put(node, data);
			++receivedStates;
		}
		return isStateDataTransferred();
	}
	
	@Override
	public boolean isStateDataTransferred() {
		// Example: one seeder and quorum 3. This needs the seeder's data plus data from two other
		// distinct nodes, counted before any proof is compared.
		boolean enoughStates = seederStatesByNode.keySet().size() == seeding.getSeeders().size()
				&& seederStatesByNode.keySet().size() + verifierStatesByNode.keySet().size() >= requiredQuorumSize;
		if (!enoughStates) {
			return false;
		}
		
		if (stateData == null) {
			// The very first time we get here, set the state data to the data from the first seeder.
			stateData = seederStatesByNode.get(seeding.getSeeders().get(0));
			logger.debug("Seeder state data received from {}: {}",
					seeding.getSeeders().get(0), seederStatesByNode.get(seeding.getSeeders().get(0)));
		}
		
		// Count the states whose proof matched the chosen state data; the first seeder counts itself.
		int validStates = 1;
		
		// Compare states of remaining seeders against the chosen state data...
		for (int i = 1; i < seeding.getSeeders().size(); i++) {
			// With a SingleSeeder this loop has no iterations.
			if (stateData.getProof().matches(seederStatesByNode.get(seeding.getSeeders().get(i)).getProof())) {
				++validStates;
			}
			if (validStates >= requiredQuorumSize) {
				isFinished = true;
				return true;
			}
		}
		
		// Compare the chosen state data against verifier states...
		for (StateData verifierStateData : verifierStatesByNode.values()) {
			// Example with quorum 3: two verifier proofs that match give 1 + 2 = 3, and the
			// transfer is finished. Proofs that do not match are simply not counted.
			if (stateData.getProof().matches(verifierStateData.getProof())) {
				++validStates;
			}
			if (validStates >= requiredQuorumSize) {
				isFinished = true;
				return true;
			}
		}
		// Too few matches so far. Every later addStateData call runs the full check again.
		return false;
	}

}
