/*
 * Reuses ProbeServerResponseMessage's probe payload, serialization and probe.receive() step
 * unchanged, differing only in the MessageType it passes up.
 */
package jallavex.optimization.latencies.message;

import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measuring.MeasuringProbe;

/**
 * Semantically different from `ProbeServerResponseMessage` :)
 */
public class ProbeClientResponseMessage extends ProbeServerResponseMessage {

    public ProbeClientResponseMessage() {}

    public ProbeClientResponseMessage(NodeIdentifier sender,
                                      int optimizationIteration,
                                      MeasuringProbe probe) {
        // Goes through the type-taking superclass constructor, which fixes the version to
        // ApiVersion.CURRENT and stores the probe.
        super(MessageType.ProbeClientResponseMessage, sender, optimizationIteration, probe);
    }
}
