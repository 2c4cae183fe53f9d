/*
 * Declares the state a leader change keeps per regency: STOP counts, certified last decisions and
 * signed collects, next to the current and last regency and the chosen leader. Timed-out requests
 * and requests carried in STOP messages are held in two separate lists. The check methods, such as
 * sound, binds, unbound and quorumHighest, all work on sets of CollectData, the type
 * selectCollects returns, and decide whether and which value the new leader may propose.
 */
package jallavex.tom.leaderchange;

import jallavex.tom.core.messages.TOMMessage;

import java.security.SignedObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the data of a leader change: regencies, the new leader, the STOP, LastCID and collect
 * messages received, and the checks over the collected data.
 */
public interface LCManager {

	int getNewLeader();

	void setNewLeader(int leader);

	void setLastReg(int reg);

	int getLastReg();

	void setNextReg(int reg);

	int getNextReg();

	/**
	 * Requests that timed out locally are kept apart from those learned from STOP messages, and
	 * each list has its own clear method.
	 */
	void setCurrentRequestTimedOut(List<TOMMessage> requests);

	List<TOMMessage> getCurrentRequestTimedOut();

	void clearCurrentRequestTimedOut();

	void addRequestsFromSTOP(TOMMessage[] requests);

	List<TOMMessage> getRequestsFromSTOP();

	void clearRequestsFromSTOP();

	void addStop(int reg, int q);

	void removeStops(int reg);

	int getStopsSize(int reg);

	void addLastCID(int q, CertifiedDecision signedCollect);

	void removeLastCIDs(int reg);

	int getLastCIDsSize(int reg);

	HashSet<CertifiedDecision> getLastCIDs(int reg);

	void setLastCIDs(int reg, HashSet<CertifiedDecision> signedCollects);

	void addCollect(int reg, SignedObject signedCollect);

	void removeCollects(int reg);

	int getCollectsSize(int reg);

	HashSet<SignedObject> getCollects(int reg);

	void setCollects(int reg, HashSet<SignedObject> signedCollects);

	/**
	 * @return true if the collects allow a value to be decided safely.
	 */
	boolean sound(HashSet<CollectData> collects);

	boolean binds(int timestamp, byte[] value, HashSet<CollectData> collects);

	byte[] getBindValue(HashSet<CollectData> collects);

	boolean unbound(HashSet<CollectData> collects);

	boolean quorumHighest(int timestamp, byte[] value, HashSet<CollectData> collects);

	boolean certifiedValue(int timestamp, byte[] value, HashSet<CollectData> collects);

	/**
	 * Both forms produce CollectData for a regency and consensus id; the second is handed the
	 * signed collects as an argument.
	 */
	HashSet<CollectData> selectCollects(int regency, int currentCID);

	HashSet<CollectData> selectCollects(HashSet<SignedObject> signedCollects, int regency, int currentCID);

	CertifiedDecision getHighestLastCID(int currentCID);

	boolean hasValidProof(CertifiedDecision cid);

	byte[] getLastCIDValue(int currentCID, int currentLeader);

	int getETS(int reg, Set<CollectData> selectedColects);

}
