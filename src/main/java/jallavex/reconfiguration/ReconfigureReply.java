package jallavex.reconfiguration;

import java.io.Serializable;

/**
 * Result of a join in the legacy reconfiguration. The flexible reconfiguration ignores it.
 */
public class ReconfigureReply implements Serializable {

    private static final long serialVersionUID = -4728519416583026711L;
}
