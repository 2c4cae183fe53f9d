/*
 * Read-only, serializable view of a decided consensus: instance number, decided value bytes,
 * supporting consensus messages and an int identifier.
 */
package jallavex.tom.leaderchange;

import jallavex.consensus.messages.ConsensusMessage;

import java.io.Serializable;
import java.util.Set;

public interface CertifiedDecision extends Serializable {

    int getCID();

    byte[] getDecision();

    Set<ConsensusMessage> getConsMessages();

    int getPID();
}
