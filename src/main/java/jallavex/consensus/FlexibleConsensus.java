/*
 * Tracks one consensus instance on this node: a map of epochs keyed by timestamp, the current
 * epoch, the set of accepted values, and at most one proposal and one decision. Epochs are created
 * on demand through a ReplicaGroupManager, which supplies this node's index and active view. Each
 * newly created epoch becomes the current one, and its timestamp is the ets stamped onto written
 * values. proposed() needs a current epoch and records the proposal's value in the write set;
 * decide() then combines the proposal with an epoch's proof into a FlexibleDecision. Either step
 * can pass its result to the DecisionHandler. Epoch state is guarded by epochsLock, the write set
 * by writeSetLock, and callers can coordinate on the separate lock returned by getLock.
 */
package jallavex.consensus;

import jallavex.UncheckedJallaVexException;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.reconfiguration.ServerViewController;
import jallavex.tom.core.ExecutionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexibleConsensus implements Consensus {

  /** Logging facility. */
  protected final Logger logger;

  /** This node's identifier. */
  protected final NodeIdentifier self;

  /** This consensus' instance. */
  protected final int instance;

  /** This consensus' lock. */
  protected final ReentrantLock lock;

  /** The decision handler of this consensus. */
  protected final DecisionHandler decisionHandler;

  // NOTE: the following members are synchronized via the epochslock.

  // The epochs indexed by their timestamp.
  protected final Map<Integer, ConsensusEpoch> epochs = new HashMap<>(2);

  // The current epoch.
  protected ConsensusEpoch currentEpoch;

  // The epochs lock.
  protected final ReentrantLock epochsLock = new ReentrantLock();

  // The value written with a quorum.
  // If this is still null, no such value has been set yet.
  protected TimestampValuePair writtenValue = null;

  // NOTE: the following members are synchronized via the writesetlock.

  // All values of this consensus which we accepted.
  protected final HashSet<TimestampValuePair> writeSet = new HashSet<>();

  // This lock synchronizes access to the writeset.
  protected final ReentrantLock writeSetLock = new ReentrantLock();

  protected boolean proposed;

  protected boolean decided;

  protected Proposal proposal;

  protected FlexibleDecision decision;

  /**
   * Timestamp of the deciding epoch, set by decide; until then getDecisionEpoch looks up key -1,
   * which yields null unless an epoch was created with that timestamp.
   */
  protected int decisionEpoch = -1;

/** Creates a new consensus instance for the given node and instance number. */
  public FlexibleConsensus(NodeIdentifier self, int consensusInstance, DecisionHandler decisionHandler) {
    this.self = self;
    // Each instance logs under its own name: the canonical class name, then the node identifier,
    // '#' and the instance number.
    this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier() + "#" + consensusInstance);
    this.instance = consensusInstance;
    this.decisionHandler = decisionHandler;
    this.lock = new ReentrantLock();
  }

  /** @return the id of the execution instance.  */
  public int getInstance() {
    return instance;
  }

  public Proposal getProposal() {
    return proposal;
  }

  @Override
  public FlexibleDecision getDecision(){
    return decision;
  }



  /** @return the epoch for the given timestamp. */
  public ConsensusEpoch getEpoch(int timestamp, boolean createIfNotExists, ReplicaGroupManager groupManager) {
    epochsLock.lock();
    try {
      // Both lookups run under epochsLock, so no other thread can add or drop the entry between
      // containsKey and get.
      if (epochs.containsKey(timestamp)) {
        return epochs.get(timestamp);
      }
      if (!createIfNotExists) {
        return null;
      }

      // createGivenEpoch locks epochsLock again; this works because ReentrantLock lets the holding
      // thread re-enter.
      return createGivenEpoch(timestamp, groupManager);
    } finally {
      epochsLock.unlock();
    }
  }

  public ConsensusEpoch getOrCreateEpoch(int timestamp, ReplicaGroupManager groupManager) {
    return getEpoch(timestamp, true, groupManager);
  }

  /** Creates the given epoch. */
  public ConsensusEpoch createGivenEpoch(int timestamp, ReplicaGroupManager groupManager) {
    epochsLock.lock();
    try {
      ConsensusEpoch epoch =
          new ConsensusEpoch(
              groupManager.getIndex(),
              groupManager.getCurrentView().getActiveView(),
              this,
              timestamp);
      // An existing epoch with the same timestamp is replaced, and the new epoch becomes current
      // even if its timestamp is lower than the previous current one.
      epochs.put(epoch.getTimestamp(), epoch);
      currentEpoch = epoch;
      return epoch;
    } finally {
      epochsLock.unlock();
    }
  }

  public ConsensusEpoch getOrCreateNextEpoch(ReplicaGroupManager groupManager) {
    // Returns the current epoch whatever its timestamp; a new one is created only when none exists
    // yet, and then nextEpoch yields 0.
    if(currentEpoch != null) {
      return currentEpoch;
    }
    return createNextEpoch(groupManager);
  }

   /** Creates the next epoch. */
  public ConsensusEpoch createNextEpoch(ReplicaGroupManager groupManager) {
    epochsLock.lock();
    try {
      ConsensusEpoch epoch =
          new ConsensusEpoch(
              groupManager.getIndex(),
              groupManager.getCurrentView().getActiveView(),
              this,
              nextEpoch());
      epochs.put(epoch.getTimestamp(), epoch);
      currentEpoch = epoch;
      return epoch;
    } finally {
      epochsLock.unlock();
    }
  }

  /**
   * Called from createNextEpoch with epochsLock held. Takes one more than the highest key, e.g.
   * keys {0, 2} give 3, and an empty map gives 0.
   */
  protected int nextEpoch() {
      int maxEpoch = -1;
      for (int epoch : epochs.keySet()) {
          if (epoch > maxEpoch) {
              maxEpoch = epoch;
          }
      }
      return maxEpoch + 1;
  }

  public ConsensusEpoch getEpoch() {
    return getLastEpoch();
  }

  @Override
  public ConsensusEpoch getLastEpoch() {
    epochsLock.lock();
    try {
      return currentEpoch;
    } finally {
      epochsLock.unlock();
    }
  }

  @Override
  @Deprecated
  public void incEts() {
    throw new UncheckedJallaVexException("Not implemented!");
  }

  @Override
  @Deprecated
  public void setETS(int ets) {
    throw new UncheckedJallaVexException("Not implemented!");
  }

  @Override
  public int getEts() {
    epochsLock.lock();
    try {
      // With no epoch yet, -1 is returned, so values written before any epoch exists are stamped
      // with timestamp -1.
      if (currentEpoch == null) {
        return -1;
      }
      return currentEpoch.getTimestamp();
    } finally {
      epochsLock.unlock();
    }
  }



  /**
   * Sets the last value that was written.
   * @param value The originally proposed value, stored with the timestamp of the current epoch.
   */
  @Override
  public void setQuorumWrites(byte[] value) {
    // getEts takes epochsLock, but writtenValue itself is assigned outside any lock.
    this.writtenValue = new TimestampValuePair(getEts(), value);
  }

  /** @return The written value. Null if no value has been set yet. */
  @Override
  public TimestampValuePair getQuorumWrites() {
    return this.writtenValue;
  }

  /**
   * Call this after accepting a value in this consensus instance.
   * @param value The value that was (implicitly) accepted.
   */
  @Override
  public void addWritten(byte[] value) {
    // The timestamp is read before writeSetLock is taken, so this method never holds both locks at
    // once unless its caller already holds epochsLock.
    int ets = getEts();
    writeSetLock.lock();
    try {
      this.writeSet.add(new TimestampValuePair(ets, value));
    } finally {
      writeSetLock.unlock();
    }
  }

  @Override
  public void removeWritten(byte[] value) {
    writeSetLock.lock();

    // Iterates over a copy so that removing from writeSet does not break the iteration. Every pair
    // whose bytes equal the value is removed, whatever its timestamp.
    Set<TimestampValuePair> temp = (HashSet<TimestampValuePair>)(writeSet.clone());
    for (TimestampValuePair rv : temp) {
      if (Arrays.equals(rv.getValue(), value)) {
        writeSet.remove(rv);
      }
    }

    writeSetLock.unlock();
  }

  @Override
  public HashSet<TimestampValuePair> getWriteSet() {
    writeSetLock.lock();
    try {
      // Returns a copy, so callers can iterate it without holding writeSetLock.
      return (HashSet<TimestampValuePair>) writeSet.clone();
    } finally {
      writeSetLock.unlock();
    }
  }

  @Override
  public Epoch getDecisionEpoch() {
    epochsLock.lock();
    try {
      return epochs.get(decisionEpoch);
    } finally {
      epochsLock.unlock();
    }
  }

  @Override
  public boolean isDecided(){
    return decided;
  }

  @Override
  @Deprecated
  public void decided(Epoch epoch, boolean deliver){
    throw new UnsupportedOperationException("Not implemented!");
  }

  public FlexibleDecision decide(ConsensusEpoch epoch, boolean deliver){
    // Repeated calls return the first decision and ignore the new epoch and deliver flag, so the
    // handler receives at most one decision from this method.
    if(decided){
      return decision;
    }
    
    decided = true;
    
    // Requires proposed() to have run first; otherwise getProposal() returns null and this call
    // throws NullPointerException.
    getProposal().onDecision();
    
    decision = new FlexibleDecision(self, getProposal(), epoch.getProof(), new DecisionInfo(getInstance(), epoch.getTimestamp(), epoch.getViewIndex(), epoch.getView()));

    // Stored as a timestamp, so getDecisionEpoch resolves it through the epochs map.
    decisionEpoch = epoch.getTimestamp();
    
    if(deliver) {
      logger.debug("Delivering decision of consensus {} to the service.", instance);
      decisionHandler.handleDecision(decision, true);
    }

    return decision;
  }

  @Override
  public ReentrantLock getLock(){
    return lock;
  }

  public boolean isProposed() {
    return proposed;
  }

  public void proposed(Proposal proposal, boolean deliver){
    epochsLock.lock();
    try {
      // A proposal is only accepted once an epoch exists, because its value is stamped with the
      // current epoch's timestamp.
      if(currentEpoch == null){
        throw new IllegalStateException("Cannot set proposal, if there is no epoch!");
      }

      // Runs while epochsLock is held, so the nesting order here is the epochs lock first, then
      // the write-set lock; getEts re-enters epochsLock.
      addWritten(proposal.value);
    } finally {
      epochsLock.unlock();
    }

    // The proposal and flag are set after epochsLock is released, and the handler is notified only
    // after both are set.
    this.proposal = proposal;
    this.proposed = true;
    if (deliver) {
      logger.debug("Delivering proposal {} to the service.", instance);
      decisionHandler.handleProposal(instance, proposal, true);
    }
  }

  @Deprecated
  @Override
  public Epoch getEpoch(int epochTimestamp, ServerViewController serverViewController) {
    // Only a ReplicaGroupManager can supply the index and view an epoch needs; any other
    // controller yields null.
    if(serverViewController instanceof ReplicaGroupManager){
      return getEpoch(epochTimestamp, true, (ReplicaGroupManager) serverViewController);
    }
    return null;
  }

  @Deprecated
  @Override
  public Epoch getEpoch(
      int timestamp, boolean create, ServerViewController controller) {
    if(controller instanceof ReplicaGroupManager){
      return getEpoch(timestamp, create, (ReplicaGroupManager) controller);
    }
    return null;
  }

  @Deprecated
  @Override
  public Epoch createEpoch(int epochTimestamp, ServerViewController serverViewController) {
    if(serverViewController instanceof ReplicaGroupManager){
      return createGivenEpoch(epochTimestamp, (ReplicaGroupManager) serverViewController);
    }
    return null;
  }

  @Deprecated
  @Override
  public Epoch createEpoch(ServerViewController serverViewController) {
    // Unlike the other adapters, a controller that is not a ReplicaGroupManager makes this method
    // throw rather than return null.
    if(serverViewController instanceof ReplicaGroupManager){
      return createNextEpoch((ReplicaGroupManager) serverViewController);
    }
    throw new UncheckedJallaVexException("Not implemented!");
  }

  @Override
  public String toString() {
    return String.format("%s [instance=%s, epoch=%s, proposed=%s, decided=%s, proposal=%s]", getClass().getSimpleName(), instance, this.currentEpoch == null ? "null" : this.currentEpoch.toString(), proposed, decided, this.proposal == null ? "null" : this.proposal.toString());
  }

  @Override
  @Deprecated
  public int getId() {
    return getInstance();
  }

  @Override
  @Deprecated
  public void removeEpochs(int limit) {
     epochsLock.lock();
    try {
      // The explicit iterator's remove deletes entries while the map is being traversed, which
      // removing through the map would not allow.
      Iterator<Map.Entry<Integer, ConsensusEpoch>> it = epochs.entrySet().iterator();
      while (it.hasNext()) {
          Map.Entry<Integer, ConsensusEpoch> entry = it.next();
          // Drops every epoch whose timestamp is above the limit and marks each dropped epoch as
          // removed, e.g. limit 1 with keys {0, 1, 2, 3} keeps 0 and 1.
          if(entry.getKey() > limit){
            it.remove();
            entry.getValue().setRemoved();
          }
      }
    } finally {
        epochsLock.unlock();
    }
  }

  @Override
  public ExecutionManager getManager() {
    throw new UncheckedJallaVexException("Not implemented!");
  }

}
