package jallavex.tom.leaderchange;

import java.io.Serializable;

/**
 * The consensus data a replica reports in a leader change, as collected by the new leader.
 */
public class CollectData implements Serializable {

    private static final long serialVersionUID = -4807614302617431563L;

}
