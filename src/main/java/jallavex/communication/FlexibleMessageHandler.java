/*
 * Handles system messages and a separate out-of-context processing step.
 */
package jallavex.communication;

public interface FlexibleMessageHandler {
    void handleSystemMessage(SystemMessage msg);
    void processOutOfContext();
}
