/*
 * Callbacks that report a batch at successive stages of one consensus instance, keyed by the
 * consensus id: proposed, decided, delivered and executed.
 */
package jallavex.consensus;

import jallavex.tom.MessageContext;
import jallavex.tom.core.messages.TOMMessage;

public interface ConsensusExecutionListener {

    void onBatchProposed(int consensusId, byte[] proposal, byte[] proposalDigest, TOMMessage[] deserializedProposed);

    void onBatchDecided(int consensusId, FlexibleDecision decision);

    void onBatchDelivered(int consensusId, byte[][] batch, MessageContext[] contexts);

  void onBatchExecuted(int consensusId, byte[][] batch, MessageContext[] contexts, byte[][] results);

}
