package jallavex.consensus;

import jallavex.optimization.message.OptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Describes a (not yet finished) consensus decision.
 */
public class DefaultDecision implements Decision {

  private static final long serialVersionUID = -5934935673573080995L;

  // The consensus id of this object.
  private final int cid;

  // The epoch at which a decision was reached.
  // (is not set until then)
  private volatile Epoch decisionEpoch = null;

  // The regency of this consensus.
  private int regency;

  // The leader of this consensus.
  private int leader;

  // A value that was proposed.
  private byte[] value = null;
  private byte[] valueHash = null;

  // Caches the deserialized value.
  private TOMMessage[] deserializedValue = null;

  //-- Metadata for performance metrics for this value

  // The TOMMessage at the head of this value at the time of proposal.
  private TOMMessage firstMessageProposed = null;
  // The accumulated number of requests of the proposed value.
  private int batchSize = 0;

  protected boolean proposed;

  protected boolean decided;

  protected boolean checkedForOptimizations;

  protected List<OptimizationMessage> optimizationMessages;

  public DefaultDecision(int cid) {
    this.cid = cid;

    optimizationMessages = new ArrayList<>();      
  }

  @Override
  public void setRegency(int regency) {
    this.regency = regency;
  }

  @Override
  public void setLeader(int leader) {
    this.leader = leader;
  }

  @Override
  public int getRegency() {
    return regency;
  }

  @Override
  public int getLeader() {
    return leader;
  }

  @Override
  public void setDecisionEpoch(Epoch epoch) {
    // Setting the epoch also marks this decision as decided, and lets callers blocked in
    // waitForPropose proceed once that epoch holds a decision.
    this.decisionEpoch = epoch;
    this.decided = true;
  }

  @Override
  public Epoch getDecisionEpoch() {
    return this.decisionEpoch;
  }

  @Override
  public byte[] getValue() {
    // Blocks until an epoch with a decision is set, then caches the value so later calls skip both
    // the wait and the epoch.
    while (value == null) {
      waitForPropose();
      value = decisionEpoch.getDecision().getValue();
    }
    return value;
  }

  @Override
  public byte[] getValueHash() {
    // Same blocking, caching pattern as getValue, applied to the hash.
    while (valueHash == null) {
      waitForPropose();
      valueHash = decisionEpoch.getDecision().getValueHash();
    }
    return valueHash;
  }

  @Override
  public TOMMessage[] getDeserializedValue() {
    // Same blocking, caching pattern, applied to the deserialized batch.
    while (deserializedValue == null) {
      waitForPropose();
      deserializedValue = decisionEpoch.getDecision().getDeserializedValue();
    }
    return deserializedValue;
  }

  @Override
  public int getConsensusId() {
    return cid;
  }

  // This method is a blocking wait.
  private void waitForPropose() {
    // Polls every millisecond and returns only when both the epoch and its decision are non-null.
    // An interrupt is logged and polling continues.
    while (decisionEpoch == null || decisionEpoch.getDecision() == null) {
      try {
        LoggerFactory.getLogger(getClass()).info("waiting for propose for consensus "+ cid);
        Thread.sleep(1);
      } catch (InterruptedException ie) {
        LoggerFactory.getLogger(getClass()).error("Interruption during sleep", ie);
      }
      // proposed is set only if this loop had to wait at least once; if the decision was already
      // there it stays unchanged.
      proposed = true;
    }
  }

  @Override
  public TOMMessage getFirstMessageProposed() {
    return firstMessageProposed;
  }

  @Override
  public void setFirstMessageProposed(TOMMessage message) {
    firstMessageProposed = message;
  }

  @Override
  public int getBatchSize() {
    return batchSize;
  }

  @Override
  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  @Override
  public boolean isProposed() {
    return proposed;
  }

  @Override
  public boolean isDecided() {
    return decided;
  }

  @Override
  public void setProposal(byte[] value, byte[] valueHash, TOMMessage[] deserializedValue) {
    throw new UnsupportedOperationException("Not implemented!");
  }
}
