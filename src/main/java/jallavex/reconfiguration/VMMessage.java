package jallavex.reconfiguration;

import jallavex.communication.SystemMessage;

/**
 * Join message of the legacy reconfiguration (view manager). Replicas using the flexible
 * reconfiguration neither send nor route it.
 */
public class VMMessage extends SystemMessage {
}
