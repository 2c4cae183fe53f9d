/*
 * Carries a TransitionResult for one optimization iteration, tagged as
 * MessageType.TransitionConfirmationMessage with ApiVersion.CURRENT. The result is stored in its
 * own field rather than through AbstractOptimizationResultMessage. It is appended after the
 * AbstractOptimizationMessage fields on both write paths and read back from that position.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.group.TransitionResult;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class TransitionConfirmationMessage extends AbstractOptimizationMessage {
    protected TransitionResult transitionResult;

    /**
     * Leaves transitionResult null until readExternal fills it after the superclass fields.
     */
    public TransitionConfirmationMessage() {}

    public TransitionConfirmationMessage(final NodeIdentifier sender,
                                         final int optimizationIteration,
                                         final TransitionResult transitionResult) {
        super(MessageType.TransitionConfirmationMessage, ApiVersion.CURRENT, sender, optimizationIteration);
        this.transitionResult = transitionResult;
    }

    public TransitionResult getTransitionResult() {
        // Returns the stored reference directly, without a copy.
        return this.transitionResult;
    }

    @Override
    public void writeAdditionalFields(final ObjectOutputStream oos) throws IOException {
        super.writeAdditionalFields(oos);
        oos.writeObject(transitionResult);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(transitionResult);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Must follow super.readExternal, since the result is the last object written. A
        // non-TransitionResult object throws ClassCastException.
        transitionResult = (TransitionResult) in.readObject();
    }

    @Override
    public String toString() {
        return "OptimizationMessage [type=" + type + ", version=" + version + ", node=" + node + ", iteration=" + optimizationIteration + ", result=" + transitionResult + "]";
    }
}
