/*
 * Generic base for optimization messages whose payload is an AspectOptimizationActionResult
 * subtype R. On both write paths the result is written as one object after the iteration.
 * readExternal reads the base fields and then delegates to readResult, so each subclass only
 * supplies the cast to its concrete R. getResult meets OptimizationResultMessage with the typed
 * value.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.AspectOptimizationActionResult;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public abstract class AbstractOptimizationResultMessage<R extends AspectOptimizationActionResult> extends AbstractOptimizationMessage implements OptimizationResultMessage {
    protected R result;

    public AbstractOptimizationResultMessage() {}

    public AbstractOptimizationResultMessage(
            final MessageType type,
            final ApiVersion version,
            final NodeIdentifier sender,
            final int optimizationIteration,
            final R result) {
        super(type, version, sender, optimizationIteration);
        this.result = result;
    }

    @Override
    public R getResult() {
        return result;
    }

    @Override
    public void writeAdditionalFields(final ObjectOutputStream oos) throws IOException {
        super.writeAdditionalFields(oos);
        oos.writeObject(result);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(result);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Comes after super.readExternal because the result is the last item the write paths put
        // into the stream.
        result = readResult(in);
    }

    /**
     * Called once per readExternal, after the superclass fields are consumed. Implementations must
     * read exactly one object, since that is all the write paths add.
     */
    protected abstract R readResult(final ObjectInput in) throws IOException, ClassNotFoundException;

    @Override
    public String toString() {
        return "OptimizationMessage [type=" + type + ", version=" + version + ", node=" + node + ", iteration=" + optimizationIteration + ", result=" + result + "]";
    }
}
