/*
 * Runnable that calls kill() on its replica when run.
 */
package jallavex.tom;

public class KillReplicaTask extends FlexibleServiceReplicaTask {

    public KillReplicaTask(ServiceReplica replica) {
        super(replica);
    }

    @Override
    public void run() {
        replica.kill();
    }

}
