package jallavex.tom.util;

/**
 * Debugging information a message carries locally; it is never serialized with the message.
 */
public class DebugInfo {

}
