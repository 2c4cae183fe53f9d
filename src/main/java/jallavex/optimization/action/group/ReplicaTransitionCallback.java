package jallavex.optimization.action.group;

/**
 * Adds a per-replica notification to onActionExecuted for actions that transition a replica.
 */
public interface ReplicaTransitionCallback extends GroupOptimizationActionCallback {

    /**
     * Executed after a replica has transitioned.
     *
     * @param id Identifier of the transitioned replica.
     */
    void onReplicaTransitioned(int id);

}
