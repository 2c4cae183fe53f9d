/*
 * Carries one node's OneToManyNodesLatencyMeasurement for a given optimization iteration, tagged
 * as MessageType.ClientServerMeasurementsMessage with ApiVersion.CURRENT. Both write paths,
 * writeAdditionalFields and writeExternal, first let AbstractOptimizationMessage write its fields
 * and then append the measurement as one object. readExternal reads it back from that same
 * position, so the superclass fields always come first in the stream.
 */
package jallavex.optimization.latencies.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measurement.OneToManyNodesLatencyMeasurement;
import jallavex.optimization.message.AbstractOptimizationMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ClientServerMeasurementsMessage extends AbstractOptimizationMessage {
    protected OneToManyNodesLatencyMeasurement clientServerLatencies;

    /**
     * Leaves clientServerLatencies null; readExternal fills it once the superclass has read its
     * own fields.
     */
    public ClientServerMeasurementsMessage() {}

    public ClientServerMeasurementsMessage(final NodeIdentifier sender,
                                           final int optimizationIteration,
                                           final OneToManyNodesLatencyMeasurement clientServerLatencies) {
        super(MessageType.ClientServerMeasurementsMessage, ApiVersion.CURRENT, sender, optimizationIteration);
        this.clientServerLatencies = clientServerLatencies;
    }

    public OneToManyNodesLatencyMeasurement getClientServerLatencies() {
        return this.clientServerLatencies;
    }

    @Override
    public void writeAdditionalFields(final ObjectOutputStream oos) throws IOException {
        super.writeAdditionalFields(oos);
        oos.writeObject(clientServerLatencies);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(clientServerLatencies);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Must stay after super.readExternal, because the stream holds the base fields and
        // iteration first and the measurement last. An object of another type fails here with
        // ClassCastException, not an IOException.
        clientServerLatencies = (OneToManyNodesLatencyMeasurement) in.readObject();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type=" + type + ", version=" + version + ", node=" + node + ", iteration=" + optimizationIteration + ", latencies=" + clientServerLatencies + "]";
    }
}
