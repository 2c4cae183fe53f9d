/*
 * Carries OneToManyNodeLatencies for one optimization iteration. The constructor tags it as
 * MessageType.LatencyDistributionMessage with ApiVersion.CURRENT and stores its replicaLatencies
 * argument as clientLatencies. The latencies follow the AbstractOptimizationMessage fields on both
 * write paths and are read back from that position by readExternal.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.location.latencies.OneToManyNodeLatencies;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ClientLatenciesMessage extends AbstractOptimizationMessage {
    protected OneToManyNodeLatencies clientLatencies;

    /**
     * Leaves clientLatencies null until readExternal fills it after the superclass fields.
     */
    public ClientLatenciesMessage() {}

    public ClientLatenciesMessage(final NodeIdentifier sender,
                                            final int optimizationIteration,
                                            final OneToManyNodeLatencies replicaLatencies) {
        super(MessageType.LatencyDistributionMessage, ApiVersion.CURRENT, sender, optimizationIteration);
        this.clientLatencies = replicaLatencies;
    }

    public OneToManyNodeLatencies getClientLatencies() {
        // Returns the stored reference as is; no copy is made here.
        return this.clientLatencies;
    }

    @Override
    public void writeAdditionalFields(final ObjectOutputStream oos) throws IOException {
        super.writeAdditionalFields(oos);
        oos.writeObject(clientLatencies);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(clientLatencies);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Must follow super.readExternal, matching the write order. A stream object that is not
        // OneToManyNodeLatencies fails here with ClassCastException.
        clientLatencies = (OneToManyNodeLatencies) in.readObject();
    }

    @Override
    public String toString() {
        return "OptimizationMessage [type=" + type + ", version=" + version + ", node=" + node + ", iteration=" + optimizationIteration + ", clientLatencies=" + clientLatencies + "]";
    }
}
