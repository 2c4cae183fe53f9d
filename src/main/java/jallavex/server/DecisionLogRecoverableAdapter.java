/*
 * Lets a service that implements the adaptee interface work as a DecisionLogRecoverable without
 * extending it. Each snapshot and execution hook forwards unchanged to the wrapped object. Batch
 * slicing, state manager wiring and log recovery come from the inherited classes.
 */
package jallavex.server;

import jallavex.tom.MessageContext;

import de.evrevo.util.arguments.ObjectArguments;

public class DecisionLogRecoverableAdapter extends DecisionLogRecoverable {

    protected DecisionLogRecoverableAdaptee recoverable;

    public DecisionLogRecoverableAdapter(DecisionLogRecoverableAdaptee recoverable) {
        // The node identity is read from the wrapped object inside the super call, because the
        // constructor must call super before any other statement.
        super(ObjectArguments.objectNotNull(recoverable).getSelf());
        this.recoverable = recoverable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installSnapshot(byte[] snapshot) {
        recoverable.installSnapshot(snapshot);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] createSnapshot() {
        return recoverable.createSnapshot();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[][] serviceExecuteBatch(int consensusId, byte[][] commands, MessageContext[] msgCtxs) {
        return recoverable.serviceExecuteBatch(consensusId, commands, msgCtxs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] serviceExecuteUnordered(byte[] command, MessageContext msgCtx) {
        return recoverable.serviceExecuteUnordered(command, msgCtx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceExecuteBatchSpeculatively(int cid, byte[] digest, byte[][] commands) {
        recoverable.serviceExecuteBatchSpeculatively(cid, digest, commands);
    }
}
