/*
 * Common parent for state-management messages that passes type, version and sender up to the base
 * message. It also gives a short summary string of the form "TYPE (VERSION, sender=NAME)".
 */
package jallavex.state.message;

import jallavex.communication.ApiVersion;
import jallavex.communication.message.BaseMessage;
import jallavex.communication.message.MessageType;
import jallavex.identity.NodeIdentifier;

public abstract class StateManagementMessage extends BaseMessage {

    public StateManagementMessage() {
    }

    public StateManagementMessage(MessageType type, ApiVersion version, NodeIdentifier sender) {
        super(type, version, sender);
    }

    /**
     * Shows only the sender's name rather than the whole identifier object.
     */
    @Override
    public String toString() {
        return String.format("%s (%s, sender=%s)",
                type.toString(),
                version.toString(),
                node.getName());
    }
}
