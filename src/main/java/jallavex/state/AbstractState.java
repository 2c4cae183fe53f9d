/*
 * Holds a snapshot of a service's state at one consensus instance: the owning node, the replica
 * state, a proof and the data. Generics let subclasses fix the concrete kinds of these parts. All
 * fields are final and are set once by the constructor after it checks them, and the getters
 * return the stored references. The ApplicationState methods inherited through ServiceState throw
 * UnsupportedOperationException when called.
 */
package jallavex.state;

import jallavex.identity.NodeIdentifier;
import jallavex.reconfiguration.ServerViewController;
import jallavex.state.replica.ReplicaState;
import jallavex.tom.leaderchange.CertifiedDecision;

import java.util.Objects;

public abstract class AbstractState<R extends ReplicaState, P extends StateProof, D extends StateData>
		implements ServiceState {

	private static final long serialVersionUID = -664228235291229693L;

	protected final int consensusInstance;
	protected final NodeIdentifier node;
	protected final R replicaState;
	protected final P stateProof;
	protected final D data;

	/**
	 * Rejects a negative instance with IllegalArgumentException and any null part with
	 * NullPointerException. Instance 0 is accepted.
	 */
	public AbstractState(int consensusInstance, NodeIdentifier node, R replicaState, P stateProof, D data) {
		if (consensusInstance < 0) {
			throw new IllegalArgumentException("Consensus instance must be positive!");
		}
		this.consensusInstance = consensusInstance;

		Objects.requireNonNull(node);
		this.node = node;

		Objects.requireNonNull(replicaState);
		this.replicaState = replicaState;

		Objects.requireNonNull(stateProof);
		this.stateProof = stateProof;

		Objects.requireNonNull(data);
		this.data = data;
	}

	@Override
	public int getConsensusInstance() {
		return consensusInstance;
	}

	@Override
	public NodeIdentifier getNode() {
		return node;
	}

	@Override
	public R getReplicaState() {
		return replicaState;
	}

	@Override
	public P getProof() {
		return stateProof;
	}

	@Override
	public D getData() {
		return data;
	}

	@Override
	public int getLastCID() {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public CertifiedDecision getCertifiedDecision(ServerViewController svController) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public boolean hasState() {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public void setSerializedState(byte[] state) {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public byte[] getSerializedState() {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public byte[] getStateHash() {
		throw new UnsupportedOperationException("Not implemented!");
	}

}
