package jallavex.tom.core.messages;

/**
 * Type of a client request or reply. The int form travels on the wire.
 */
public enum TOMMessageType {
    ORDERED_REQUEST,
    UNORDERED_REQUEST,
    UNORDERED_HASHED_REQUEST,
    REPLY,
    RECONFIG,
    ASK_STATUS,
    STATUS_REPLY,
    OPTIMIZATION,
    CLIENT_LATENCIES,
    WARMUP,
    VIEW_REQUEST,
    VIEW_RESPONSE,
    INVALID_VIEW,
    PROBE_RESPONE;

    public int toInt() {
        return ordinal();
    }

    /**
     * Unknown values throw IllegalArgumentException rather than returning null.
     */
    public static TOMMessageType fromInt(int i) {
        if (i < 0 || i >= values().length) {
            throw new IllegalArgumentException(String.format("There is no message type with value %d.", i));
        }
        return values()[i];
    }
}
