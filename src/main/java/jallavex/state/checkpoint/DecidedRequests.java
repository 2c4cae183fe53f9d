/*
 * Contract for collecting decided request identifiers, one at a time or from a whole decision, and
 * for querying them.
 */
package jallavex.state.checkpoint;

import jallavex.consensus.FlexibleDecision;

import java.io.Serializable;

public interface DecidedRequests extends Serializable {
    public Iterable<Integer> getDecidedRequestsIdentifiers();

    boolean isContained(int requestIdentifier);

    int size();

    void addDecision(FlexibleDecision decision);

    void addRequest(int requestIdentifier);
}
