/*
 * Abstract DecisionLogRecoverable that adds no behaviour of its own; it only re-declares snapshot
 * installation and creation as abstract methods for subclasses.
 */
package jallavex.server;

import jallavex.identity.NodeIdentifier;
import jallavex.state.decisionlog.DecisionLogSnapshotter;

public abstract class OptimisticDecisionLogRecoverable extends DecisionLogRecoverable implements DecisionLogSnapshotter {

    public OptimisticDecisionLogRecoverable(NodeIdentifier self) {
        super(self);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void installSnapshot(byte[] snapshot);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract byte[] createSnapshot();

}
