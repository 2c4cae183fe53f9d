/*
 * Base for optimization messages; it adds an int optimization iteration to the fields handled by
 * BaseMessage. Each write path calls the superclass first and then appends the iteration, and
 * readExternal reads in that same order. Subclasses therefore append their payload after the
 * iteration and must read it only after calling super.readExternal.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.BaseMessage;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public abstract class AbstractOptimizationMessage extends BaseMessage implements OptimizationMessage {
    protected int optimizationIteration;

    /**
     * Leaves optimizationIteration at 0 until readExternal sets it.
     */
    public AbstractOptimizationMessage() {}

    public AbstractOptimizationMessage(final MessageType type, final ApiVersion version, final NodeIdentifier sender, final int optimizationIteration) {
        super(type, version, sender);
        this.optimizationIteration = optimizationIteration;
    }

    @Override
    public int getOptimizationIteration() {
        return optimizationIteration;
    }

    @Override
    public void writeAdditionalFields(final ObjectOutputStream oos) throws IOException {
        super.writeAdditionalFields(oos);
        // Written with writeInt rather than writeObject, so the iteration takes a fixed four bytes
        // and is read back with readInt, with no cast.
        oos.writeInt(optimizationIteration);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(optimizationIteration);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        optimizationIteration = in.readInt();
    }

    @Override
    public String toString() {
        return "OptimizationMessage [type=" + type + ", version=" + version + ", node=" + node + ", iteration=" + optimizationIteration + "]";
    }
}
