/*
 * Equal-value quorum where addValue reports quorum only once the preferred number of nodes have
 * answered, while isMinimumQuorumReached accepts any value already held by requiredQuorumSize
 * nodes.
 */
package jallavex.common;

import jallavex.identity.NodeIdentifier;

public class ExtendedEqualValueSynchronization<V> extends EqualValueSynchronization<V> {

    /** The preffered number of values that needs to be added. This is usually the number of nodes diffusing the keys. */
    protected final int preferredNumberOfValues;

    public ExtendedEqualValueSynchronization(NodeIdentifier self, int requiredQuorumSize, int preferredNumberOfValues) {
        super(self, requiredQuorumSize);
        this.preferredNumberOfValues = preferredNumberOfValues;
    }

    @Override
    public boolean hasRequiredNumberOfValues() {
        // The inherited addValue checks this, so with quorum 3 and preferred 5, four nodes sending
        // three equal values still get false.
        return values.size() >= preferredNumberOfValues;
    }

    public boolean hasMinimumNumberOfValues() {
        return values.size() >= requiredQuorumSize;
    }

    public boolean isMinimumQuorumReached() {
        if (!hasMinimumNumberOfValues()) {
            return false;
        }

        // HashMap order decides which qualifying value wins; an existing result is never replaced.
        for (V value : counts.keySet()) {
            if (counts.get(value) >= requiredQuorumSize && !isQuorumReached()) {
                quorumReached = true;
                result = value;
            }
        }
        return isQuorumReached();
    }
}
