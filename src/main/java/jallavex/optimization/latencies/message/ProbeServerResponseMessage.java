/*
 * Carries a MeasuringProbe for one optimization iteration. On both write paths the probe is
 * written after the AbstractOptimizationMessage fields. On reading, readExternal takes the probe
 * from that same position and then replaces it with the result of its receive() call. A second
 * constructor lets subclasses supply their own MessageType while keeping this payload layout.
 */
package jallavex.optimization.latencies.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measuring.MeasuringProbe;
import jallavex.optimization.message.AbstractOptimizationMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ProbeServerResponseMessage extends AbstractOptimizationMessage {
    protected MeasuringProbe probe;

    public ProbeServerResponseMessage() {}

    public ProbeServerResponseMessage(final NodeIdentifier sender,
                                      final int optimizationIteration,
                                      final MeasuringProbe probe) {
        super(MessageType.ProbeServerResponseMessage, ApiVersion.CURRENT, sender, optimizationIteration);
        this.probe = probe;
    }

    /**
     * Used by ProbeClientResponseMessage; only the type varies, and the version is still
     * ApiVersion.CURRENT.
     */
    public ProbeServerResponseMessage(final MessageType type, final NodeIdentifier sender, final int optimizationIteration, final MeasuringProbe probe) {
        super(type, ApiVersion.CURRENT, sender, optimizationIteration);
        this.probe = probe;
    }

    public MeasuringProbe getProbe() {
        return this.probe;
    }

    @Override
    public void writeAdditionalFields(final ObjectOutputStream oos) throws IOException {
        super.writeAdditionalFields(oos);
        oos.writeObject(probe);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(probe);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        probe = (MeasuringProbe) in.readObject();
        // Runs on every deserialization, so the stored probe is whatever receive() returns, not
        // the decoded object itself. A null probe in the stream makes this line throw
        // NullPointerException.
        probe = probe.receive();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type=" + type + ", version=" + version + ", node=" + node + ", iteration=" + optimizationIteration + ", probe=" + probe + "]";
    }
}
