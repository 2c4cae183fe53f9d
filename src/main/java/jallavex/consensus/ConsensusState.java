/*
 * Serializable snapshot of one node's state for a consensus instance: the coordination epoch, its
 * last quorum WRITE and the values it has written. Instances sort by coordination epoch alone, so
 * node and instance play no part in ordering.
 */
package jallavex.consensus;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsensusState implements Serializable, Comparable<ConsensusState> {

    private static final long serialVersionUID = -6365832921310401051L;

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    protected final NodeIdentifier node;
    protected final int consensusInstance;
    protected final int coordinationEpoch;
    protected final TimestampValuePair lastQuorumWrite;
    protected final Set<TimestampValuePair> writtenValues;

    public ConsensusState(NodeIdentifier node, int consensusInstance, int coordinationEpoch, TimestampValuePair lastQuorumWrite,
            Set<TimestampValuePair> writtenValues) {
        this.node = node;
        this.consensusInstance = consensusInstance;
        this.coordinationEpoch = coordinationEpoch;
        this.lastQuorumWrite = lastQuorumWrite;
        this.writtenValues = writtenValues;
    }

    public NodeIdentifier getNode() {
        return node;
    }

    public int getConsensusInstance() {
        return consensusInstance;
    }

    public int getCoordinationEpoch() {
        return coordinationEpoch;
    }

    public TimestampValuePair getLastQuorumWrite() {
        return lastQuorumWrite;
    }

    public Set<TimestampValuePair> getWrittenValues() {
        // A null set reads as an immutable empty set, so callers can iterate without a null check;
        // a non-null set is returned as stored.
        if (writtenValues == null) {
            return Collections.emptySet();

        } else {
            return writtenValues;
        }
    }

    @Override
    public int compareTo(ConsensusState other) {
        // Two states from different nodes or instances but with equal epochs compare as 0; epochs
        // 2 against 5 give a negative result.
        return Integer.compare(coordinationEpoch, other.getCoordinationEpoch());
    }
}
