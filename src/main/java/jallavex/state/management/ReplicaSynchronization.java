/*
 * Collects replica states from nodes until a quorum agrees, reusing EqualValueSynchronization
 * unchanged and only fixing the value type to ReplicaState subtypes.
 */
package jallavex.state.management;

import jallavex.common.EqualValueSynchronization;
import jallavex.identity.NodeIdentifier;
import jallavex.state.replica.ReplicaState;

public class ReplicaSynchronization<R extends ReplicaState> extends EqualValueSynchronization<R> {

    public ReplicaSynchronization(final NodeIdentifier self, final int requiredQuorumSize) {
        super(self, requiredQuorumSize);
    }
}
