/*
 * Result message carrying a ProvisioningResult, tagged ProvisioningConfirmationMessage.
 * AbstractOptimizationResultMessage handles writing and read order; this class supplies only the
 * type and the cast.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.provisioning.ProvisioningResult;

import java.io.IOException;
import java.io.ObjectInput;

public class ProvisioningConfirmationMessage extends AbstractOptimizationResultMessage<ProvisioningResult> {

    public ProvisioningConfirmationMessage() {}

    public ProvisioningConfirmationMessage(
            NodeIdentifier sender,
            int optimizationIteration,
            ProvisioningResult result) {
        super(MessageType.ProvisioningConfirmationMessage, ApiVersion.CURRENT, sender, optimizationIteration, result);
    }

    @Override
    protected ProvisioningResult readResult(ObjectInput in) throws IOException, ClassNotFoundException {
        // Casts the single object written after the iteration; another type throws
        // ClassCastException.
        return (ProvisioningResult) in.readObject();
    }
}
