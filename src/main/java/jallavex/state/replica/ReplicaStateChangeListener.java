/*
 * Callback that receives a ReplicaState when a replica state change is reported.
 */
package jallavex.state.replica;

public interface ReplicaStateChangeListener {

    void onReplicaStateChanged(ReplicaState replicaState);
}
