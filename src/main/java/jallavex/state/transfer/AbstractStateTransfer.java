/*
 * Tracks one state transfer for a consensus instance by combining three checks: replica-state
 * synchronization across a quorum, state-proof verification, and data transfer delegated to a
 * DataTransfer. Each add method feeds one check, latches that check's flag once it reports
 * success, and then calls isFinished. isFinished moves the state from ACTIVE to FINISHED only when
 * all three flags are set. The subclass's createResult builds the service state on the first
 * getResult call after that, and the result is cached.
 */
package jallavex.state.transfer;

import jallavex.identity.NodeIdentifier;
import jallavex.state.ServiceState;
import jallavex.state.StateData;
import jallavex.state.StateProof;
import jallavex.state.StateProofVerifier;
import jallavex.state.management.ReplicaSynchronization;
import jallavex.state.management.StateProofVerification;
import jallavex.state.replica.ReplicaState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStateTransfer<R extends ReplicaState, S extends ServiceState>
		implements StateTransfer<R, S> {
	
	protected final Logger logger;
	protected final long startTimeMillis;
	protected final int consensusInstance;
	protected final NodeIdentifier self;
	protected final boolean onlyServiceState;
	protected final int replicaStateQuorumSize;
	protected final int stateDataQuorumSize;
	
	protected final ReplicaSynchronization<R> replicaSynchronization;
	protected boolean replicaStateSynchronized;
	
	protected final StateProofVerification stateProofVerification;
	protected boolean stateProofVerified;
	
	protected final DataTransfer dataTransfer;
	protected boolean dataTransfered;
	
	protected StateTransferState state;
	protected S result;
	
	public AbstractStateTransfer(int consensusInstance, NodeIdentifier self, boolean onlyServiceState, int replicaStateQuorumSize,
			int stateDataQuorumSize, StateProofVerifier verifier, DataTransfer dataTransfer) {
		// Captured first so getDurationMillis measures from construction.
		this.startTimeMillis = System.currentTimeMillis();
		this.state = StateTransferState.ACTIVE;
		this.consensusInstance = consensusInstance;
		this.self = self;
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.onlyServiceState = onlyServiceState;
		this.replicaStateQuorumSize = replicaStateQuorumSize;
		this.stateDataQuorumSize = stateDataQuorumSize;
		// With onlyServiceState set, no synchronization object exists and its flag starts true, so
		// finishing depends only on proof and data.
		if (onlyServiceState) {
			this.replicaSynchronization = null;
			this.replicaStateSynchronized = true;
		} else {
			this.replicaSynchronization = new ReplicaSynchronization<R>(self, replicaStateQuorumSize);
			this.replicaStateSynchronized = false;
		}
		// Proof verification takes replicaStateQuorumSize; stateDataQuorumSize is only stored,
		// reported and printed here.
		this.stateProofVerification = new StateProofVerification(replicaStateQuorumSize, verifier);
		this.stateProofVerified = false;
		this.dataTransfer = dataTransfer;
		this.dataTransfered = false;
	}
	
	public long getStartTimeMillis() {
		return startTimeMillis;
	}

	public long getDurationMillis() {
		return System.currentTimeMillis() - startTimeMillis;
	}
	
	@Override
	public int getConsensusInstance() {
		return consensusInstance;
	}
	
	public SeedingStrategy getSeeding() {
		return dataTransfer.getSeeding();
	}
	
	@Override
	public boolean isOnlyServiceState() {
		return onlyServiceState;
	}
	
	@Override
	public int getStateDataQuorumSize() {
		return stateDataQuorumSize;
	}

	@Override
	public int getReplicaStateQuorumSize() {
		return replicaStateQuorumSize;
	}
	
	@Override
	public boolean addReplicaState(NodeIdentifier node, R replicaState) {
		// After finishing, input is dropped but still reported as finished; in TIMEDOUT or
		// UNDECIDABLE it is rejected with false.
		if (state == StateTransferState.FINISHED) {
			return true;
		}
		if (state != StateTransferState.ACTIVE) {
			logger.warn("State transfer is already {}! Rejecting replica state from node {}.", state.name(), node);
			return false;
		}
		logger.debug("{} adds replica state '{}' to state transfer (consensus #{} at {}).",
				node, replicaState, consensusInstance, self);
		// The null check covers onlyServiceState mode, where the replica state is only logged and
		// then discarded.
		if (replicaSynchronization != null && replicaSynchronization.addValue(node, replicaState)) {
			replicaStateSynchronized = true;
			logger.info("Replica state synchronized: {}", replicaSynchronization.getResult());
		}
		// The return value reports completion of the whole transfer, not just of this check.
		return isFinished();
	}
	
	@Override
	public boolean isReplicaStateSynchronized() {
		return replicaStateSynchronized;
	}
	
	@Override
	public boolean addStateProof(NodeIdentifier node, StateProof proof) {
		if (state == StateTransferState.FINISHED) {
			return true;
		}
		if (state != StateTransferState.ACTIVE) {
			logger.warn("State transfer is already {}! Rejecting state proof from node {}.", state.name(), node);
			return false;
		}
		logger.debug("{} adds proof '{}' to state transfer (consensus #{} at {}).",
				node, proof, consensusInstance, self);
		if (stateProofVerification.addValue(node, proof)) {
			stateProofVerified = true;
			logger.info("State proof verified: {}", stateProofVerification.getResult());
		}
		return isFinished();
	}
	
	@Override
	public boolean isStateProofVerified() {
		return stateProofVerified;
	}
	
	@Override
	public boolean addStateData(NodeIdentifier node, StateData stateData) {
		if (state == StateTransferState.FINISHED) {
			return true;
		}
		if (state != StateTransferState.ACTIVE) {
			logger.warn("State transfer is already {}! Rejecting state data from node {}.", state.name(), node);
			return false;
		}
		logger.debug("{} adds state data '{}' to state transfer (consensus #{} at {}).",
				node, stateData, consensusInstance, self);
		if (dataTransfer.addStateData(node, stateData)) {
			dataTransfered = true;
			logger.info("State data transfered: {}", dataTransfer.getResult());
		}
		return isFinished();
	}
	
	@Override
	public boolean isDataTransfered() {
		return dataTransfered;
	}

	@Override
	public boolean isFinished() {
		if (state == StateTransferState.FINISHED) {
			return true;
		}
		// Calling isFinished is what advances the state. Example: data transferred and proof
		// verified but replicas unsynchronized keeps ACTIVE; the addReplicaState that completes
		// synchronization then sets FINISHED here.
		if (dataTransfered && stateProofVerified && replicaStateSynchronized) {
			state = StateTransferState.FINISHED;
			logger.info("State transfer for consensus #{} on {} finished! Synchronized state: {}",
					consensusInstance, self, getResult());
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(
					"State transfer for consensus #{} on {} not yet finished! "
							+ "Data is {}transfered, state proof is {}verified and replicas are {}synchronized!",
					consensusInstance, self, dataTransfered ? "" : "not ", stateProofVerified ? "" : "not ",
					replicaStateSynchronized ? "" : "not ");
		}
		return false;
	}
	
	public abstract S createResult();

	@Override
	public S getResult() {
		// This check can itself complete the transition to FINISHED if all flags are already set.
		if (!isFinished()) {
			throw new IllegalStateException("State transfer not finished yet!");
		}
		// createResult runs once; it would run again only if it returned null.
		if (result == null) {
			result = createResult();
		}
		return result;
	}
	
	@Override
	public R getReplicaState() {
		if (!isFinished()) {
			throw new IllegalStateException("State transfer not finished yet!");
		}
		// Needs a transfer built with onlyServiceState false, since only then does
		// replicaSynchronization exist.
		return replicaSynchronization.getResult();
	}
	
	@Override
	public StateTransferState getState() {
		return state;
	}
	
	@Override
	public boolean isActive() {
		// Unlike the add methods, this logs a warning for every non-active state, FINISHED
		// included.
		if (state != StateTransferState.ACTIVE) {
			logger.warn("State Transfer is not active! State transfer is {}.", state.getName());
			return false;
		}
		return true;
	}
	
	@Override
	public void timeOut() {
		// Sets TIMEDOUT whatever the current state; from then on every add method rejects input
		// with false.
		state = StateTransferState.TIMEDOUT;
	}
	
	@Override
	public String toString() {
		return String.format("%s [startTimeMillis=%s, consensusInstance=%s, self=%s, onlyServiceState=%s, "
				+ "replicaStateQuorumSize=%s, stateDataQuorumSize=%s, replicaStateSynchronized=%s, "
				+ "stateProofVerified=%s, dataTransfered=%s, state=%s]",
				getClass().getSimpleName(), startTimeMillis, consensusInstance, self, onlyServiceState,
				replicaStateQuorumSize, stateDataQuorumSize, replicaStateSynchronized, stateProofVerified,
				dataTransfered, state);
	}

}
