/*
 * Result message carrying a ProvisioningOptimizationResult, tagged ProvisioningResultMessage.
 * Serialization and read order are inherited from AbstractOptimizationResultMessage, which calls
 * readResult below for the payload.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationResult;

import java.io.IOException;
import java.io.ObjectInput;

public class ProvisioningResultMessage extends AbstractOptimizationResultMessage<ProvisioningOptimizationResult> {

    public ProvisioningResultMessage() {}

    public ProvisioningResultMessage(
            final NodeIdentifier sender,
            final int optimizationIteration,
            final ProvisioningOptimizationResult result) {
        super(MessageType.ProvisioningResultMessage, ApiVersion.CURRENT, sender, optimizationIteration, result);
    }

    @Override
    protected ProvisioningOptimizationResult readResult(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads the one object following the iteration; a mismatched type throws
        // ClassCastException.
        return (ProvisioningOptimizationResult) in.readObject();
    }
}
