package jallavex.optimization.phases;

import jallavex.communication.CommunicationListener;
import jallavex.consensus.ConsensusExecutionListener;
import jallavex.consensus.ConsensusMessagingListener;
import jallavex.optimization.message.OptimizationMessage;

/**
 * Optimization phase driven by consensus instances, listening to consensus and communication
 * events. It reports its start instance, last iteration and maximum duration, and accepts
 * optimization messages.
 */
public interface OptimizationPhase
		extends ConsensusExecutionListener, ConsensusMessagingListener, CommunicationListener {

	public void onIteration(int consensusInstance);

	public int getLastIteration();

	public int getStartConsensusInstance();

	public int getMaximumDuration();

	public void handleMessage(int consensusInstance, OptimizationMessage message);

}
