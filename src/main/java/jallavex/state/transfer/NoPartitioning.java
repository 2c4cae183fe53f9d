/*
 * Sends state data whole: partition wraps it in one message numbered 1 of 1, tagged with the
 * data's node and the instance, and assemble simply unwraps the data.
 */
package jallavex.state.transfer;

import jallavex.state.StateData;
import jallavex.state.message.StateTransferDataMessage;

import java.util.Arrays;
import java.util.List;

public class NoPartitioning implements DataPartitioner {

	@Override
	public List<StateTransferDataMessage> partition(StateData stateData, int consensusInstance) {
		// Arrays.asList returns a fixed-size list, so callers cannot add pieces to it.
		return Arrays.asList(new StateTransferDataMessage(stateData.getNode(), consensusInstance, 1, 1, stateData));
	}

	@Override
	public StateData assemble(StateTransferDataMessage pieces) {
		return pieces.getData();
	}

}
