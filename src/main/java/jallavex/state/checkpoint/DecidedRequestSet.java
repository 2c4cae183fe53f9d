/*
 * Records the identifiers of requests ordered after a checkpoint as an insertion-ordered set of
 * integers. Decisions are unpacked into their individual request identifiers and duplicates are
 * dropped. Lookups, size and equality all work on the identifiers alone.
 */
package jallavex.state.checkpoint;

import jallavex.consensus.FlexibleDecision;
import jallavex.tom.core.messages.TOMMessage;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class DecidedRequestSet implements DecidedRequests {

    private static final long serialVersionUID = -2772770207034144506L;

    /**
     * Contains the request identifiers of all decisions that have been ordered after this checkpoint and before
     * the next checkpoint.
     */
    protected final Set<Integer> requestIdentifiers;

    /**
     * Default constructor, for serialization.
     */
    public DecidedRequestSet() {
        // LinkedHashSet keeps first-insertion order for iteration and toString, and it ignores an
        // identifier that is already present.
        this.requestIdentifiers = new LinkedHashSet<>();
    }

    @Override
    public void addRequest(int requestIdentifier) {
        this.requestIdentifiers.add(requestIdentifier);
    }

    @Override
    public void addDecision(FlexibleDecision decision) {
        // Each request in the decision is added by its identifier, so a request identifier already
        // seen in an earlier decision is stored only once.
        for (TOMMessage request : decision.getDeserializedValue()) {
            this.addRequest(request.getId());
        }
    }

    @Override
    public Iterable<Integer> getDecidedRequestsIdentifiers() {
        return this.requestIdentifiers;
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DecidedRequestSet)) {
            return false;
        }
        DecidedRequestSet other = (DecidedRequestSet) o;
        // Set equality ignores order, so two sets holding 3 and 7 in different insertion order are
        // equal.
        return this.requestIdentifiers.equals(other.requestIdentifiers);
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // A set's hash is the sum of its element hashes and does not depend on order, which keeps
        // hashCode consistent with equals.
        hash = 37 * hash + this.requestIdentifiers.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.requestIdentifiers.stream().map(e -> e.toString())
                .collect(Collectors.joining(", "));
    }

    @Override
    public boolean isContained(int requestIdentifier) {
        return this.requestIdentifiers.contains(requestIdentifier);
    }


    @Override
    public int size() {
        return requestIdentifiers.size();
    }
}
