/*
 * Result message carrying a GroupOptimizationResult, tagged GroupModificationResultMessage. Its
 * layout and read order are inherited from AbstractOptimizationResultMessage, which calls
 * readResult below.
 */
package jallavex.optimization.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.group.GroupOptimizationResult;

import java.io.IOException;
import java.io.ObjectInput;

public class GroupModificationResultMessage extends AbstractOptimizationResultMessage<GroupOptimizationResult> {

    public GroupModificationResultMessage() {}

    public GroupModificationResultMessage(
            NodeIdentifier sender,
            int optimizationIteration,
            GroupOptimizationResult result) {
        super(MessageType.GroupModificationResultMessage, ApiVersion.CURRENT, sender, optimizationIteration, result);
    }

    @Override
    protected GroupOptimizationResult readResult(ObjectInput in) throws IOException, ClassNotFoundException {
        // Casts the one object written after the iteration; a mismatched type throws
        // ClassCastException.
        return (GroupOptimizationResult) in.readObject();
    }
}
