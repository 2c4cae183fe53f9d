package jallavex.synchronization;

import jallavex.identity.NodeIdentifier;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.CertifiedDecision;
import jallavex.tom.leaderchange.CollectData;
import jallavex.tom.leaderchange.LCManager;

import java.security.SignedObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface FlexibleLeaderChangeManager extends LCManager {

	NodeIdentifier getNextCoordinator();

	@Deprecated
	@Override
	int getNewLeader();

	@Deprecated
	@Override
	void setNewLeader(int leader);

	@Override
	void setCurrentRequestTimedOut(List<TOMMessage> requests);

	@Override
	List<TOMMessage> getCurrentRequestTimedOut();

	@Override
	void clearCurrentRequestTimedOut();

	@Override
	void addRequestsFromSTOP(TOMMessage[] requests);

	@Override
	List<TOMMessage> getRequestsFromSTOP();

	@Override
	void clearRequestsFromSTOP();

	/**
	 * Add a STOP message, indicating that the sender wants to change to regency.
	 */
	void addStopMessage(int regency, NodeIdentifier sender);

	/**
	 * Remove all STOP messages up to the given regency.
	 */
	void removeStopsUpTo(int regency);

	/**
	 * @return The number of STOP messages received for the given regency.
	 */
	int getStopCountFor(int regency);

	/**
	 * Add the {@link CertifiedDecision} of a LastDecision message.
	 */
	void addLastDecision(int consensusId, CertifiedDecision cid);

	/**
	 * Remove all LastCIDs messages up to the given consensusId.
	 */
	void removeLastDecisionsUpTo(int consensusId);

	/**
	 * @return The number of LastCIDs received for the given consensusId.
	 */
	int getLastDecisionsCountFor(int consensusId);

	/**
	 * @return The LastCID messages from previous consensus received for the given
	 *         consensusId.
	 */
	Set<CertifiedDecision> getLastDecisionsFor(int consensusId);

	@Deprecated
	@Override
	void addStop(int reg, int q);

	@Deprecated
	@Override
	void removeStops(int reg);

	@Deprecated
	@Override
	int getStopsSize(int reg);

	@Deprecated
	@Override

	void addLastCID(int q, CertifiedDecision signedCollect);

	@Deprecated
	@Override
	void removeLastCIDs(int reg);

	@Deprecated
	@Override
	int getLastCIDsSize(int reg);

	@Deprecated
	@Override
	HashSet<CertifiedDecision> getLastCIDs(int reg);

	@Deprecated
	@Override
	void setLastCIDs(int reg, HashSet<CertifiedDecision> signedCollects);

	@Override
	void addCollect(int reg, SignedObject signedCollect);

	@Override
	void removeCollects(int reg);

	@Override
	int getCollectsSize(int reg);

	@Override
	HashSet<SignedObject> getCollects(int reg);

	@Override
	void setCollects(int reg, HashSet<SignedObject> signedCollects);

	@Override
	boolean sound(HashSet<CollectData> collects);

	@Override
	boolean binds(int timestamp, byte[] value, HashSet<CollectData> collects);

	@Override
	byte[] getBindValue(HashSet<CollectData> collects);

	@Override
	boolean unbound(HashSet<CollectData> collects);

	@Override
	boolean quorumHighest(int timestamp, byte[] value,
			HashSet<CollectData> collects);

	@Override
	boolean certifiedValue(int timestamp, byte[] value,
			HashSet<CollectData> collects);

	@Override
	HashSet<CollectData> selectCollects(int regency, int currentCID);

	@Override
	HashSet<CollectData> selectCollects(HashSet<SignedObject> signedCollects, int regency, int currentCID);

	@Override
	CertifiedDecision getHighestLastCID(int currentCID);

	@Override
	boolean hasValidProof(CertifiedDecision cid);

	@Override
	byte[] getLastCIDValue(int currentCID, int currentLeader);

	@Override
	int getETS(int reg, Set<CollectData> selectedColects);

	@Deprecated
	@Override
	void setLastReg(int reg);

	@Deprecated
	@Override
	int getLastReg();

	@Deprecated
	@Override
	void setNextReg(int reg);

	@Deprecated
	@Override
	int getNextReg();

}
