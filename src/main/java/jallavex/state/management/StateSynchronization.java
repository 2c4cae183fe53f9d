/*
 * A QuorumSynchronization over service states that passes collection to an inner
 * EqualValueSynchronization with the same quorum size. When the inner addValue returns true, the
 * value just added is stored as the result and quorumReached is set. Nothing here clears it, so it
 * stays true.
 */
package jallavex.state.management;

import jallavex.common.EqualValueSynchronization;
import jallavex.common.QuorumSynchronization;
import jallavex.identity.NodeIdentifier;
import jallavex.state.ServiceState;

public class StateSynchronization extends QuorumSynchronization<ServiceState> {
    protected final EqualValueSynchronization<ServiceState> states;

    public StateSynchronization(final int requiredQuorumSize) {
        super(requiredQuorumSize);
        this.states = new EqualValueSynchronization<>(requiredQuorumSize);
    }

    @Override
    public boolean addValue(final NodeIdentifier node, final ServiceState value) {
        if (states.addValue(node, value)) {
            this.quorumReached = true;
            // The value that completes the quorum is the one kept, because the inner collector
            // reports agreement at the moment it is added.
            this.result = value;
        }
        return this.quorumReached;
    }

    @Override
    public boolean hasValue(final NodeIdentifier node) {
        return states.hasValue(node);
    }

    @Override
    public ServiceState getValue(final NodeIdentifier node) {
        return states.getValue(node);
    }
}
