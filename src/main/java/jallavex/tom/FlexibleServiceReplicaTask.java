/*
 * Base for Runnable tasks that act on a ServiceReplica, giving each subclass the replica and a
 * logger named by class and replica id.
 */
package jallavex.tom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FlexibleServiceReplicaTask implements Runnable {

    protected final Logger logger;
    protected final ServiceReplica replica;

    public FlexibleServiceReplicaTask(ServiceReplica replica) {
        this.replica = replica;
        this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + replica.getId());
    }

}
