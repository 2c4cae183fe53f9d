package jallavex.statemanagement;

import jallavex.communication.SystemMessage;

/**
 * Message of the legacy state transfer. The type decides its receivers: 6, 7, 11 and 12 go to
 * the other replicas and 8 only to self.
 */
public abstract class SMMessage extends SystemMessage {

    protected int type;

    public int getType() {
        return type;
    }
}
