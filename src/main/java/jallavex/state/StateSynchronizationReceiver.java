/*
 * Contract for a party in a state transfer: it starts synchronizing with a transfer, finishes it,
 * and reports whether synchronization is ongoing.
 */
package jallavex.state;

import jallavex.state.replica.ReplicaState;
import jallavex.state.transfer.StateTransfer;

public interface StateSynchronizationReceiver<R extends ReplicaState, S extends ServiceState> {

	public boolean initiateStateSynchronization(StateTransfer<R, S> stateTransfer);

	public void finishStateSynchronization(StateTransfer<R, S> stateTransfer);

	public boolean isStateSynchronizationOngoing();

}
