package jallavex.tom;

/**
 * Runnable that calls restart(downTimeMs) on its replica. The one-argument constructor sets the
 * down time to 0.
 */
public class RestartReplicaTask extends FlexibleServiceReplicaTask {

    protected final long downTimeMs;

    public RestartReplicaTask(ServiceReplica replica, long downTimeMs) {
        super(replica);
        this.downTimeMs = downTimeMs;
    }

    public RestartReplicaTask(ServiceReplica replica) {
        this(replica, 0);
    }

    @Override
    public void run() {
        replica.restart(downTimeMs);
    }

}
