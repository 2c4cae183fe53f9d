/*
 * Result message carrying a GroupOptimizationResult, tagged GroupModificationConfirmationMessage.
 * Writing and read order come from AbstractOptimizationResultMessage; this class supplies only the
 * type and the cast of the object read.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.group.GroupOptimizationResult;

import java.io.IOException;
import java.io.ObjectInput;

public class GroupModificationConfirmationMessage extends AbstractOptimizationResultMessage<GroupOptimizationResult> {

    public GroupModificationConfirmationMessage() {}

    public GroupModificationConfirmationMessage(
            NodeIdentifier sender,
            int optimizationIteration,
            GroupOptimizationResult result) {
        super(MessageType.GroupModificationConfirmationMessage, ApiVersion.CURRENT, sender, optimizationIteration, result);
    }

    @Override
    protected GroupOptimizationResult readResult(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads the single object the superclass wrote after the iteration; any other type throws
        // ClassCastException.
        return (GroupOptimizationResult) in.readObject();
    }
}
