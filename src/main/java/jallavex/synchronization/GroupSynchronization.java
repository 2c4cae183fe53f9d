package jallavex.synchronization;

import jallavex.common.UnequalValuesCollection;
import jallavex.consensus.FlexibleDecision;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;

import java.security.SignedObject;
import java.util.List;

/**
 * Provides coordination information for a new group.
 */
public interface GroupSynchronization {

	/**
	 * @return The coordination epoch of the new coordinator.
	 */
	int getCoordinationEpoch();

	/**
	 * @return The consensus instance to be coordinated by the new coordinator.
	 */
	int getNextConsensusInstance();

	/**
	 * @return The synchronization requests of all replicas.
	 */
	UnequalValuesCollection<NodeIdentifier> getSynchronizationRequests();

	/**
	 * @return The synchronization initiations of all replicas.
	 */
	UnequalValuesCollection<NodeIdentifier> getSynchronizationInitiations();

	/**
	 * Add decision information of the previous coordinator.
	 */
	boolean addLastDecision(NodeIdentifier node, FlexibleDecision decision);

	/**
	 * @return The states of the collected consensus instances of all replicas.
	 */
	UnequalValuesCollection<SignedObject> getConsensusStates();

	NodeIdentifier getSelf();

	void addStoppedRequests(TOMMessage[] requests);

	List<TOMMessage> getStoppedRequests();

	void setTimedOutRequests(List<TOMMessage> timedOutRequests);

	List<TOMMessage> getStoppedAndTimedOutRequests();

	void addConsensusStatesFromConsensusSynchronization(List<SignedObject> signedConsensusStates);

	boolean isInitiated();

	void initiate();

	FlexibleDecision getLastDecision();

	/**
	 * @return True if the collected consensus states are sound, i.e. if a value is
	 *         bound to a previous epoch or if the states are unbound. False
	 *         otherwise.
	 */
	boolean isSound(int consensusInstance);

	/**
	 * @return True if the collected consensus states are unbound, i.e. if no
	 *         consensus was running in any previous epoch. False otherwise.
	 */
	boolean isUnbound(int consensusInstance);

	/**
	 * @return The value bound to a previous epoch for the given consensus
	 *         instance. Null if no value is bound.
	 */
	byte[] getBoundValue(int consensusInstance);

	void setConsensusSynchronization(ConsensusStateSynchronization consensusSynchronization);
}
