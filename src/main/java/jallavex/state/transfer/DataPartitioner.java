/*
 * Splits state data into numbered transfer messages for one consensus instance, and rebuilds state
 * data from a received message.
 */
package jallavex.state.transfer;

import jallavex.state.StateData;
import jallavex.state.message.StateTransferDataMessage;

import java.util.List;

public interface DataPartitioner {

	public List<StateTransferDataMessage> partition(StateData stateData, int consensusInstance);

	public StateData assemble(StateTransferDataMessage pieces);

}
