/*
 * Carries ReplicaLatencies for one optimization iteration, tagged as
 * MessageType.LatencyDistributionMessage with ApiVersion.CURRENT. On both write paths the
 * latencies are appended as one object after the AbstractOptimizationMessage fields. readExternal
 * reads them back from that same position once the superclass has consumed its part.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.ReplicaLatencies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class LatencyDistributionMessage extends AbstractOptimizationMessage {
    protected ReplicaLatencies replicaLatencies;

    /**
     * Leaves replicaLatencies null until readExternal fills it after the superclass fields.
     */
    public LatencyDistributionMessage() {}

    public LatencyDistributionMessage(final NodeIdentifier sender,
                                            final int optimizationIteration,
                                            final ReplicaLatencies replicaLatencies) {
        super(MessageType.LatencyDistributionMessage, ApiVersion.CURRENT, sender, optimizationIteration);
        this.replicaLatencies = replicaLatencies;
    }

    public ReplicaLatencies getReplicaLatencies() {
        // Returns the stored reference directly; callers see the same object that was passed in or
        // deserialized.
        return this.replicaLatencies;
    }

    @Override
    public void writeAdditionalFields(final ObjectOutputStream oos) throws IOException {
        super.writeAdditionalFields(oos);
        oos.writeObject(replicaLatencies);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(replicaLatencies);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Must come after super.readExternal to match the write order. An object of another class
        // fails with ClassCastException rather than an IOException.
        replicaLatencies = (ReplicaLatencies) in.readObject();
    }

    @Override
    public String toString() {
        return "OptimizationMessage [type=" + type + ", version=" + version + ", node=" + node + ", iteration=" + optimizationIteration + ", replicaLatencies=" + replicaLatencies + "]";
    }
}
